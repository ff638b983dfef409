/* Stand-in for IAIK (iaik.security.smime): named only in this project's type checks; nothing here makes one. */
package iaik.security.smime;

public class JMailSMimeSigned {
}
