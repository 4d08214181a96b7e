/*
 * Starts the applet as its page would, with a total size limit and the upload and redirect
 * addresses, in a window that sends to an HTTP server on a free loopback port that writes each lot
 * under a temporary folder. Each test then acts through the Swing components: cliquer posts a
 * button click, choisir answers the file chooser that the click opens, repondre waits for a modal
 * message and answers it, and attendre polls until a condition yields a value. The assertions read
 * the applet's fields, the dialog texts, the last script handed to the page and the files the
 * server wrote.
 */
package selection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import netscape.javascript.JSObject;
import navigateur.Navigateur;
import tedetis.ServeurTeDeTis;

import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

/**
 * L'applet démarrée comme par sa page, envoyant au remplaçant du Web Service TeDeTis ;
 * les sélecteurs et les dialogues modaux sont servis depuis le fil du test.
 */
public class AppletMultipleSelectionTest
{
	/**
	 * Value of the url_redirect parameter; once a lot is sent and no other one is wanted, the page
	 * is sent to this address followed by the lot number, as envoiNonSigneEtRedirection checks.
	 */
	static final String REDIRECTION = "http://localhost/actes/lot.php?lot=";

	/**
	 * A fresh folder for each test, removed after it, so lots and files do not carry over from one
	 * test to the next.
	 */
	@Rule
	public TemporaryFolder dossier = new TemporaryFolder();
	File lots;
	HttpServer serveur;
	AppletMultipleSelection applet;

	@Before
	public void demarrer() throws Exception
	{
		lots = dossier.newFolder("lots");
		// Port 0 lets the system pick a free port; each new server instance counts lots from 1, so
		// every test that sends expects lot 1.
		serveur = ServeurTeDeTis.demarrer(0, lots);
		// The upload URL must carry the port actually bound, read back from the server;
		// max_size=1000 is the limit that tailleExcessive goes over.
		applet = Navigateur.demarrer("max_size=1000", "url=http://localhost:" + serveur.getAddress().getPort() + "/actes/lot.php", "url_redirect=" + REDIRECTION);
	}

	@After
	public void arreter()
	{
		serveur.stop(0);
		// Each test opens a new window around its applet, so it is disposed here.
		SwingUtilities.getWindowAncestor(applet).dispose();
	}

	@Test
	public void choixDeDeuxPdf() throws Exception
	{
		File un = pdf("un.pdf", 10);
		File deux = pdf("deux.pdf", 10);
		JFileChooser choix = choisir("Selection des fichiers", un, deux);
		assertTrue(choix.isMultiSelectionEnabled());
		assertFalse(choix.getFileFilter().accept(dossier.newFile("acte.txt")));
		// The selection reaches fichiers after the chooser's approval, so the test polls; false
		// becomes null so that attendre keeps waiting.
		attendre(() -> applet.fichiers.size() == 2 ? true : null);
		SwingUtilities.invokeAndWait(() -> {}); // la liste s'affiche dans la même action, sur la file d'évènements
		assertEquals(un.getAbsolutePath() + "\n" + deux.getAbsolutePath() + "\n", applet.liste_fichiers.getText());
	}

	@Test
	public void tailleExcessive() throws Exception
	{
		// Two files of 600 bytes, 1200 together, are refused against max_size=1000, while two
		// files of 10 bytes pass in the other tests.
		choisir("Selection des fichiers", pdf("un.pdf", 600), pdf("deux.pdf", 600));
		// The title read by repondre comes first, then " : " and the message, so the string starts
		// with the dialog's title.
		assertTrue(repondre(JOptionPane.OK_OPTION).startsWith("Taille excessive : Vous avez selectionne un volume de fichiers trop important"));
		assertEquals(AppletMultipleSelection.vide, applet.liste_fichiers.getText());
		assertTrue(applet.fichiers.isEmpty());
	}

	@Test
	public void choixDuCertificat() throws Exception
	{
		File certificat = dossier.newFile("moi.p12");
		choisir("Choisir un certificat", certificat);
		// An empty file is enough for the chooser to fill nom_certificat; its text is returned
		// once it is no longer empty.
		assertEquals(certificat.getAbsolutePath(), attendre(() -> applet.nom_certificat.getText().isEmpty() ? null : applet.nom_certificat.getText()));
	}

	@Test
	public void erreursAvantEnvoi() throws Exception
	{
		// With no files the file check fails first; the second click has a file and a certificate
		// but an empty password.
		cliquer("Envoi...");
		assertTrue(repondre(JOptionPane.OK_OPTION).contains("Pas de fichiers \u00e0 envoyer..."));
		applet.fichiers.add(pdf("un.pdf", 10));
		applet.nom_certificat.setText(certificat().getAbsolutePath());
		cliquer("Envoi...");
		assertTrue(repondre(JOptionPane.OK_OPTION).contains("Mot de passe du certificat non saisi..."));
		// Neither refusal reaches the server: no lot folder is written.
		assertEquals(0, lots.list().length);
	}

	@Test
	public void envoiNonSigneEtRedirection() throws Exception
	{
		applet.tf_intitule.setText("Conseil municipal");
		applet.tf_prefixe.setText("CM");
		choisir("Selection des fichiers", pdf("un.pdf", 10), pdf("deux.pdf", 10));
		cliquer("Envoi...");
		// Answering NO to "Envoyer un autre lot ?" is what sends the page to the redirect address.
		assertTrue(repondre(JOptionPane.NO_OPTION).contains("Lot g\u00e9n\u00e9r\u00e9 : 1\nEnvoyer un autre lot ?"));
		assertEquals("document.location = '" + REDIRECTION + "1'", attendre(() -> JSObject.dernier_script));
		assertTrue(new File(lots, "1/un.pdf").isFile() && new File(lots, "1/deux.pdf").isFile());
		// lot.txt holds the title and prefix from the two text fields, written in UTF-8 by the
		// server.
		assertEquals("intitule : Conseil municipal\nprefixe : CM\n", new String(Files.readAllBytes(new File(lots, "1/lot.txt").toPath()), "UTF-8"));
	}

	@Test
	public void envoiSansIntitule() throws Exception
	{
		applet.fichiers.add(pdf("un.pdf", 10));
		cliquer("Envoi...");
		// The server answers "KO" for a blank title before it creates any folder, and the applet
		// shows that reason after its own error text.
		assertTrue(repondre(JOptionPane.OK_OPTION).contains("Erreur lors de l'envoi des fichiers : \nLe lot n'a pas d'intitul\u00e9"));
		assertEquals(0, lots.list().length);
	}

	@Test
	public void envoiSigne() throws Exception
	{
		File un = pdf("un.pdf", 10);
		File certificat = certificat();
		applet.tf_intitule.setText("Signes");
		applet.fichiers.add(un);
		applet.nom_certificat.setText(certificat.getAbsolutePath());
		int port = serveur.getAddress().getPort();
		// The server is stopped so that the first send fails; its port is kept so the restarted
		// server answers at the same url the applet got at start.
		serveur.stop(0);
		// Windows that exist before the send, so that only a progress window opened by this send
		// is counted.
		java.util.List<Window> avant = java.util.Arrays.asList(Window.getWindows());
		applet.zone_password.setText("secret");
		cliquer("Envoi...");
		assertTrue(repondre(JOptionPane.OK_OPTION).contains("Erreur lors de l'envoi des fichiers"));
		// After the failed send, no progress window opened by it may still be on screen.
		assertFalse(java.util.Arrays.stream(Window.getWindows()).anyMatch(fenetre -> fenetre instanceof AppletMultipleSelection.Progression && fenetre.isShowing() && !avant.contains(fenetre)));
		// A new server instance, so the successful send is again lot 1.
		serveur = ServeurTeDeTis.demarrer(port, lots);
		applet.zone_password.setText("secret");
		cliquer("Envoi...");
		assertTrue(repondre(JOptionPane.YES_OPTION).contains("Lot g\u00e9n\u00e9r\u00e9 : 1"));
		KeyStore magasin = KeyStore.getInstance("PKCS12");
		magasin.load(new FileInputStream(certificat), "secret".toCharArray());
		// The signature is written next to the source file, its name with ".sig" appended, in the
		// PEM form made by Base64.der2pem.
		String pem = new String(Files.readAllBytes(new File(un.getPath() + ".sig").toPath()), "US-ASCII");
		assertTrue(pem.startsWith("-----BEGIN PKCS7-----\n") && pem.endsWith("\n-----END PKCS7-----\n"));
		// The signature is detached, so the file's bytes are given as content; the regex strips
		// both PEM lines and the MIME decoder skips the line breaks.
		CMSSignedData signature = new CMSSignedData(new CMSProcessableByteArray(Files.readAllBytes(un.toPath())), java.util.Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z0-9 ]+-----", "")));
		SignerInformation signataire = (SignerInformation) signature.getSignerInfos().getSigners().iterator().next();
		assertEquals(CMSSignedDataGenerator.DIGEST_SHA256, signataire.getDigestAlgOID());
		// Verified with the certificate under the alias keytool was given, using the JDK's RSA
		// provider.
		assertTrue(signataire.verify((X509Certificate) magasin.getCertificate("signataire"), "SunRsaSign"));
		// File.list has no fixed order, so the names are sorted through a TreeSet before the
		// comparison.
		assertEquals("[lot.txt, un.pdf, un.pdf.sig]", new java.util.TreeSet<String>(java.util.Arrays.asList(new File(lots, "1").list())).toString());
	}

	@Test
	public void mauvaisMotDePasse() throws Exception
	{
		applet.tf_intitule.setText("Signes");
		applet.fichiers.add(pdf("un.pdf", 10));
		applet.nom_certificat.setText(certificat().getAbsolutePath());
		applet.zone_password.setText("mauvais");
		cliquer("Envoi...");
		assertTrue(repondre(JOptionPane.OK_OPTION).contains("Votre mot de passe ou votre certificat est invalide"));
		assertEquals(0, lots.list().length);
	}

	File pdf(String nom, int taille) throws Exception
	{
		// Holds taille zero bytes; it is not a real PDF, only its name and size are used by these
		// tests.
		File fichier = dossier.newFile(nom);
		Files.write(fichier.toPath(), new byte[taille]);
		return fichier;
	}

	/** Un magasin PKCS#12 fait par keytool, mot de passe "secret", alias "signataire". */
	File certificat() throws Exception
	{
		File magasin = new File(dossier.getRoot(), "certificat.p12");
		// Runs keytool from the running JDK and waits for it: a 2048-bit RSA key with a
		// self-signed certificate valid 2 days; inheritIO sends keytool's output to the test
		// console.
		new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", magasin.getPath(), "-storetype", "PKCS12", "-storepass", "secret",
			"-alias", "signataire", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=Essai", "-validity", "2").inheritIO().start().waitFor();
		return magasin;
	}

	/** Clique un bouton de l'applet depuis la file d'évènements, sans attendre la fin de son action. */
	void cliquer(String texte)
	{
		// Depth-first search for the first button whose text matches exactly; if there is none,
		// bouton is null and the method reference throws NullPointerException.
		AbstractButton bouton = (AbstractButton) chercher(applet, c -> c instanceof AbstractButton && ((AbstractButton) c).getText().equals(texte));
		// invokeLater, not invokeAndWait: the click may open a modal dialog whose answer must come
		// from this thread.
		SwingUtilities.invokeLater(bouton::doClick);
	}

	/** Clique le bouton, puis choisit les fichiers dans le sélecteur qu'il ouvre. */
	JFileChooser choisir(String bouton, File... fichiers) throws Exception
	{
		cliquer(bouton);
		JFileChooser choix = attendre(() -> (JFileChooser) affiche(JFileChooser.class));
		// Selection and approval run on the event dispatch thread; approveSelection closes the
		// chooser as approved.
		SwingUtilities.invokeAndWait(() -> {
			choix.setSelectedFiles(fichiers);
			choix.approveSelection();
		});
		return choix;
	}

	/**
	 * Attend le dialogue ouvert, y répond et rend "titre : message". L'applet ouvre ses dialogues modaux hors de la file
	 * d'évènements : une réponse donnée avant que le fil qui l'ouvre attende le fermerait sans jamais rendre la main à ce fil.
	 */
	static String repondre(int reponse) throws Exception
	{
		JOptionPane dialogue = attendre(() -> (JOptionPane) affiche(JOptionPane.class));
		// Each thread whose stack is inside Dialog.show must be WAITING in
		// WaitDispatchSupport.enter, its modal loop begun; threads outside Dialog.show pass at
		// once.
		attendre(() -> Thread.getAllStackTraces().entrySet().stream().allMatch(fil -> !java.util.Arrays.toString(fil.getValue()).contains("java.awt.Dialog.show(")
			|| fil.getKey().getState() == Thread.State.WAITING && java.util.Arrays.toString(fil.getValue()).contains("java.awt.WaitDispatchSupport.enter(")) ? true : null);
		String texte = ((JDialog) SwingUtilities.getWindowAncestor(dialogue)).getTitle() + " : " + dialogue.getMessage();
		// setValue closes the option pane's dialog and hands reponse back to the thread that
		// showed it.
		SwingUtilities.invokeAndWait(() -> dialogue.setValue(reponse));
		return texte;
	}

	static <T> T attendre(Callable<T> recherche) throws Exception
	{
		// 300 tries 100 ms apart make the 30 seconds of the message; null means not yet, any other
		// value ends the wait and is returned.
		for ( int i = 0; i < 300; i++ )
		{
			T trouve = recherche.call();
			if ( trouve != null )
				return trouve;
			Thread.sleep(100);
		}
		throw new AssertionError("Rien n'est venu en 30 secondes");
	}

	static Component affiche(Class<?> type)
	{
		// Window.getWindows also lists hidden windows, so isShowing keeps only what is on screen;
		// the first match in window order wins.
		for ( Window fenetre: Window.getWindows() )
		{
			Component trouve = chercher(fenetre, c -> type.isInstance(c) && c.isShowing());
			if ( trouve != null )
				return trouve;
		}
		return null;
	}

	static Component chercher(Component composant, java.util.function.Predicate<Component> critere)
	{
		// Pre-order: a matching container is returned before its children are searched.
		if ( critere.test(composant) )
			return composant;
		if ( composant instanceof Container )
			for ( Component enfant: ((Container) composant).getComponents() )
			{
				Component trouve = chercher(enfant, critere);
				if ( trouve != null )
					return trouve;
			}
		return null;
	}
}
