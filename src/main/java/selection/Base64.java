package selection;

/**
 * Encodage PEM des données DER
 * 
 */
public class Base64
{
	/**
	 * @param der les données DER
	 * @param type le type écrit dans les lignes BEGIN et END, par exemple "PKCS7"
	 * @return le texte PEM, en lignes de 64 caractères
	 */
	public static String der2pem(byte[] der, String type)
	{
		// Lines of 64 characters joined by \n, with none after the last, hence the \n added before
		// END.
		String base64 = java.util.Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(der);
		return "-----BEGIN " + type + "-----\n" + base64 + "\n-----END " + type + "-----\n";
	}
}
