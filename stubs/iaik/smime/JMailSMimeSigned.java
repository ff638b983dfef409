/* Stand-in for IAIK (iaik.smime): named only in this project's type checks; nothing here makes one. */
package iaik.smime;

public class JMailSMimeSigned {
}
