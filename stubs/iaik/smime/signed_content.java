/* Stand-in for IAIK (iaik.smime): written from this project's callers; a JavaBeans Activation content handler. */
package iaik.smime;

/** Content handler that writes the S/MIME content objects made here (see iaik.security.smime.signed_content). */
public class signed_content extends iaik.security.smime.signed_content {
}
