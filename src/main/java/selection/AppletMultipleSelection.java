/*
 * A Swing applet that lets a user pick PDF files, checks their combined size against a limit, and
 * optionally signs each one with the key from a PKCS12 file, which writes a detached CMS signature
 * beside each file. It then posts the files, a title and a prefix as one multipart form to a
 * configured URL. The button listeners, the worker threads and the progress window all share the
 * outer fields, above all the `fichiers` list. The send button drives the flow, either through
 * SignThread and then SendThread or through SendThread alone. When the reply starts with "OK", the
 * applet reads a batch number from it and may redirect the browser through JavaScript.
 */
package selection;

import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertStore;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JWindow;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

import netscape.javascript.JSObject;

import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;

/**
 * Applet de selection multiple de fichiers à envoyer au Web Service TeDeTis
 * 
 */
public class AppletMultipleSelection extends JApplet
{
	/**
	 * Set to this in init; Progression uses it to load its image relative to the code base, so
	 * init must run first.
	 */
	JApplet applet;

	/**
	 * Wrapper de MultipartRequestEntity de Commons HttpClient pour rendre accessible le paramètres privé multipart_boundary
	 * 
	 */
	class MonMultipartRequestEntity extends MultipartRequestEntity
	{
		public MonMultipartRequestEntity(Part[] parts, HttpMethodParams params)
		{
			super(parts, params);
		}

		/**
		 * Protected members are reachable from the whole package of the declaring class, so
		 * overriding here lets SendThread read the boundary the entity writes into the body.
		 */
		@Override
		protected byte[] getMultipartBoundary()
		{
			return super.getMultipartBoundary();
		}
	}

	/**
	 * Shown whenever the list holds nothing: at start, after an oversized selection and after a
	 * successful send.
	 */
	static String vide = "Liste vide...";

	Font police = new Font("Times New Roman", Font.BOLD, 14);
	/**
	 * Files to post: replaced on each approved selection, extended with the .sig files by
	 * SignThread, and emptied after the server answers OK.
	 */
	Vector<File> fichiers = new Vector<File>();
	/**
	 * Set to true before each file is signed and to false on a signing failure; SignThread starts
	 * SendThread only while it is true.
	 */
	boolean signature_ok = true;

	JTextArea liste_fichiers = new JTextArea(50,30);
	JTextField tf_intitule = new JTextField(15);
	JTextField tf_prefixe = new JTextField(15);
	JScrollPane liste_scrollante;
	JPanel haut = new JPanel(new BorderLayout());
	JPanel haut_droit = new JPanel(new FlowLayout());
	JPanel milieu = new JPanel(new FlowLayout());
	JPanel bas = new JPanel(new FlowLayout());
	/**
	 * Byte limit for the sum of the selected file lengths, read from the applet parameter.
	 */
	static int max_size;
	String url;
	/**
	 * Prefix to which the batch number is appended directly when redirecting the page.
	 */
	String url_redirect;
	
	JTextField nom_certificat = new JTextField("", 20);
	JPasswordField zone_password = new JPasswordField(12);

	public void init()
	{
		applet=this;
		System.out.println("Initialisation de l'applet d'envoi par lot...");
		// A missing or non-numeric parameter makes parseInt throw NumberFormatException, so init
		// stops here.
		max_size = Integer.parseInt(getParameter("max_size"));
		url = getParameter("url");
		url_redirect = getParameter("url_redirect");
		// These defaults only affect components created after this call.
		UIManager.put ("Label.font", police);
		UIManager.put ("Button.font", police);
		// GridLayout ignores the BorderLayout constraints passed to add below; the three panels
		// fill the rows in the order they are added.
		setLayout(new GridLayout(3,1));
		
		liste_fichiers.setText(vide);
		liste_fichiers.setFont(police);
		liste_fichiers.setEditable(false);
		liste_scrollante = new JScrollPane(liste_fichiers);
		liste_scrollante.setPreferredSize(new Dimension(200,200));
		haut.add(liste_scrollante , BorderLayout.CENTER);
		JLabel label_intitule = new JLabel("Intitule du lot : ");
		label_intitule.setFont(police);
		haut_droit.add(label_intitule);
		haut_droit.add(tf_intitule);
		JLabel label_prefixe = new JLabel("Prefixe des numeros internes : ");
		label_prefixe.setFont(police);
		haut_droit.add(label_prefixe);		
		haut_droit.add(tf_prefixe);
		haut.add(haut_droit, BorderLayout.SOUTH);
		add(haut, BorderLayout.NORTH);
		
		JButton bouton_ajout = new JButton("Selection des fichiers");
		bouton_ajout.addActionListener( new Bouton_Fichiers_Listener(this) );
		milieu.add(bouton_ajout);
		JButton bouton_envoi = new JButton("Envoi...");
		bouton_envoi.addActionListener( new Bouton_Envoi_Listener(this) );
		milieu.add(bouton_envoi, BorderLayout.EAST);
		milieu.setSize(new Dimension(100, 100));
		add(milieu, BorderLayout.CENTER);
		
		JLabel label_certificat = new JLabel("Nom du certificat utilise :", SwingConstants.RIGHT);
		JButton bouton_certificat = new JButton("Choisir un certificat");
		bouton_certificat.addActionListener( new Bouton_Certificat_Listener(this) );
		JLabel label_password = new JLabel("Mot de passe du certificat :", SwingConstants.RIGHT);	
		bas.add(label_certificat);	bas.add(nom_certificat);	bas.add(bouton_certificat);
		// Adding a component that already has a parent first removes it, so the certificate button
		// ends up after the password field.
		bas.add(label_password);	bas.add(zone_password);		bas.add(bouton_certificat);
		add(bas, BorderLayout.SOUTH);
	}

	class Bouton_Fichiers_Listener implements ActionListener
	{
		AppletMultipleSelection applet = null;
		public Bouton_Fichiers_Listener(AppletMultipleSelection applet)
		{
			this.applet=applet;
		}
		/**
		 * The chooser shows only the PDF filter, with the accept-all filter removed, and allows
		 * several files. Cancelling leaves the previous selection untouched.
		 */
		public void actionPerformed(ActionEvent e)
		{
			JFileChooser choix_fichiers = new JFileChooser();
			TeDeTiSFileFilter filter = new TeDeTiSFileFilter("pdf","Fichiers PDF");
			choix_fichiers.setAcceptAllFileFilterUsed(false);
			choix_fichiers.setFileFilter(filter);
			choix_fichiers.setMultiSelectionEnabled(true);
			int retour_choix_fichiers = choix_fichiers.showDialog(applet, "Selection des fichiers");
			if ( retour_choix_fichiers == JFileChooser.APPROVE_OPTION )
			{
				// An approved selection replaces the old one instead of merging with it.
				fichiers.clear();
				StringBuffer texte = new StringBuffer();
				int files_size = 0;
				for ( File fichier: choix_fichiers.getSelectedFiles() )
				{
					fichiers.add(fichier);
					files_size += fichier.length();
					texte.append(fichier.getAbsolutePath() + "\n" );
				}
				// The limit is inclusive. For example, three files of 400000 bytes against a limit
				// of 1000000 sum to 1200000; the selection is dropped and the message shows 1200
				// for 1000.
				if( files_size <= max_size )
				{
					liste_fichiers.setText(texte.toString());
				}
				else
				{
					fichiers.removeAllElements();
					liste_fichiers.setText(vide);
					javax.swing.JOptionPane.showMessageDialog(
						applet,
						"Vous avez selectionne un volume de fichiers trop important : \n" + files_size/1000 + " pour " + max_size/1000 + " autoris\u00e9s.",
						"Taille excessive",
						javax.swing.JOptionPane.ERROR_MESSAGE);
				}
			}
		}
	}

	class Bouton_Envoi_Listener implements ActionListener
	{
		AppletMultipleSelection applet = null;
		public Bouton_Envoi_Listener(AppletMultipleSelection applet)
		{
			this.applet=applet;
		}
		/**
		 * Disables the applet for the whole send; each early return re-enables it, and the worker
		 * threads do so when they finish.
		 */
		public void actionPerformed(ActionEvent e)
		{
			applet.setEnabled(false);
			if ( fichiers.size() < 1 )
			{
				javax.swing.JOptionPane.showMessageDialog(
						applet,
						"Pas de fichiers \u00e0 envoyer...",
						"Erreur...",
						javax.swing.JOptionPane.ERROR_MESSAGE);
				applet.setEnabled(true);
			}
			else
			{
				// A non-empty certificate path selects the signing path, which also needs a
				// password; otherwise the files go unsigned.
				if (!nom_certificat.getText().equals("") && nom_certificat.getText() != null)
				{
					if (zone_password.getPassword().length == 0)
					{
						javax.swing.JOptionPane.showMessageDialog(
								applet,
								"Mot de passe du certificat non saisi...",
								"Erreur...",
								javax.swing.JOptionPane.ERROR_MESSAGE);
						applet.setEnabled(true);
						return;
					}
					// ProgressThread builds its window in its constructor, so tp.p already exists
					// when it is handed to the worker, which hides it later.
					ProgressThread tp = new ProgressThread("Envoi en cours");
					tp.start(); // ouvre la fenêtre de progression
                    Thread t = new SignThread(applet,tp.p); // signe avec Bouncycastle puis post des fichiers
                    t.start();
				}
				else
				{
					ProgressThread tp = new ProgressThread("Envoi en cours");
					tp.start(); // ouvre la fenêtre de progression
					Thread t = new SendThread(applet,tp.p); // post des fichiers
					t.start();
				}
			}
		}
	}

	class Bouton_Certificat_Listener implements ActionListener
	{
		JApplet applet = null;
		public Bouton_Certificat_Listener(AppletMultipleSelection applet)
		{
			this.applet=applet;
		}
		/**
		 * Stores only the chosen path; the file is opened and checked when signing.
		 */
		public void actionPerformed(ActionEvent e)
		{
			JFileChooser choix_certificat = new JFileChooser();            
			int retour_choix_certificat = choix_certificat.showDialog(applet, "Utiliser ce certificat");
			if ( retour_choix_certificat == JFileChooser.APPROVE_OPTION )
			{
				nom_certificat.setText(choix_certificat.getSelectedFile().getAbsolutePath());
			}
		}
	}

	class SendThread extends Thread
	{
		JApplet applet;
		Progression p;
		Vector<File> signatures = new Vector<File>();		// Signatures ajoutées aux envois par SignThread, à retirer de la liste si l'envoi échoue
		public SendThread(JApplet applet, Progression progression)
		{
			this.applet=applet;
			p=progression;
		}
		public SendThread(JApplet applet)
		{
			this.applet=applet;
		}
		/**
		 * Builds the form parts, lets the HttpClient entity serialise them, and sends the bytes
		 * through a plain URLConnection, copying the boundary and length from the entity into the
		 * headers.
		 */
		public void run()
		{
			try
			{
				PostMethod method = new PostMethod(url);
				// Three fixed text fields come first; with two files the array holds 5 parts and
				// the files sit at indexes 3 and 4.
				Part[] parts = new Part[fichiers.size()+3];
				parts[0] = new StringPart("intitule",tf_intitule.getText(),"ISO-8859-1");
				parts[1] = new StringPart("prefixe",tf_prefixe.getText(),"ISO-8859-1");
				parts[2] = new StringPart("api","1");
				for ( int i=0; i<fichiers.size(); i++ )
					parts[i+3] = new FilePart(fichiers.elementAt(i).getName(), fichiers.elementAt(i));
				method.setRequestEntity(new MonMultipartRequestEntity(parts, method.getParams()));
				URL address = new URL(url);
				URLConnection conn = address.openConnection();
				conn.setDoOutput(true);
				conn.setDoInput(true);
				conn.setAllowUserInteraction(true);
				conn.setUseCaches(false);
				// This header must carry the same boundary that writeRequest writes between the
				// parts, or the server cannot split the body.
				conn.setRequestProperty( "Content-Type","multipart/form-data;boundary=" + (new String((((MonMultipartRequestEntity)method.getRequestEntity()).getMultipartBoundary())) ));
				conn.setRequestProperty( "Content-Length" , Long.toString(method.getRequestEntity().getContentLength()));

				OutputStream ostream = conn.getOutputStream();
				method.getRequestEntity().writeRequest(ostream);

				ostream.flush();
				
					StringBuffer response = new StringBuffer();
					// Opening the input stream waits for the server's reply to the body written
					// above.
					InputStream istream = conn.getInputStream();
					p.setVisible(false);
					// Reads byte by byte and maps each byte straight to a char.
					for(int c; (c = istream.read()) != -1; )
					{
						response.append((char)c);
					}
					System.out.println("\nRéponse : \n"+response);
					// The reply starts with "OK", then one separator character, then the batch
					// number, so "OK 42" yields 42. Any other reply throws with the text after the
					// third character as its message.
					if ( !response.substring(0,2).equals("OK") )
					{
						throw new TeDeTisException(response.substring(3));
					}
					try
					{
						// The list is emptied before the number is parsed, so a parse failure
						// still reports the batch as sent.
						fichiers.removeAllElements();
						liste_fichiers.setText(vide);
						int lot = Integer.parseInt(response.substring(3).trim());
						int option = javax.swing.JOptionPane.showConfirmDialog(applet, "Lot g\u00e9n\u00e9r\u00e9 : " + lot + "\nEnvoyer un autre lot ?", "Envoi termin\u00e9...", javax.swing.JOptionPane.YES_NO_OPTION, javax.swing.JOptionPane.QUESTION_MESSAGE);
						if ( option != javax.swing.JOptionPane.YES_OPTION )
						{
							JSObject win = JSObject.getWindow (applet);
							String javascript = "document.location = '" + url_redirect + lot + "'";
							System.out.println(javascript);
							win.eval (javascript);
						}
					}
					catch(Exception e)
					{
						javax.swing.JOptionPane.showMessageDialog(applet,"Le lot a bien \u00e9t\u00e9 envoy\u00e9 mais une erreur est survenu lors de la r\u00e9cup\u00e9ration du num\u00e9ro de lot : \n" + e.getMessage(),"Erreur...",javax.swing.JOptionPane.ERROR_MESSAGE);
					}
			}
			catch(Exception exc)
			{
				p.setVisible(false);
				// Drops only the .sig files SignThread appended, so a retry does not post them
				// twice; for an unsigned send this list is empty.
				fichiers.removeAll(signatures);
				javax.swing.JOptionPane.showMessageDialog(applet,"Erreur lors de l'envoi des fichiers : \n"+exc.getMessage(),"Erreur...",javax.swing.JOptionPane.ERROR_MESSAGE);
			}
			// Reached after success and after a failure alike.
			applet.setEnabled(true);
		}
	}

	class SignThread extends Thread
	{
		Vector<File> signatures = new Vector<File>();		// Stocke les signatures des fichiers pour les ajouter aux envois après avoir signé l'ensemble
		JApplet applet;
		Progression p;
		public SignThread(JApplet applet, Progression p)
		{
			this.applet=applet;
			this.p=p;
			signatures.removeAllElements();
		}
		/**
		 * Signs the files in order. The first failure hides the progress window, re-enables the
		 * applet, clears the password and returns without sending. Once all files are signed, it
		 * appends the signatures to the list and hands them to a SendThread that reuses the same
		 * progress window.
		 */
		public void run()
		{
			// The shared list is changed only after this loop, so the iteration does not see the
			// signature files.
			for ( File fichier: fichiers)
			{
				try
				{
					signature_ok = true; // à true tant que fichier est signé avec succes
                                        sign(fichier, new File(nom_certificat.getText()), zone_password.getPassword());
					// Matches the output name that sign writes.
					signatures.add(new File(fichier.getAbsolutePath()+".sig"));
				}
				catch(IOException e)
				{
                    p.setVisible(false);
                    applet.setEnabled(true);
                    zone_password.setText("");
					javax.swing.JOptionPane.showMessageDialog(
						applet,
						"Impossible de charger ou d'écrire un fichier : \n"+e.getMessage(),
						"Erreur...",
						javax.swing.JOptionPane.ERROR_MESSAGE);
					signature_ok = false; // empêche le lancement du SendThread
					return;
				}
				catch(EDDOSException e)
				{
					e.printStackTrace();
					p.setVisible(false);
					applet.setEnabled(true);
                    zone_password.setText("");
					javax.swing.JOptionPane.showMessageDialog(
						applet,
						"Erreur lors d\'une signature...\nVotre mot de passe ou votre certificat est invalide :\n"+e.getMessage(),
						"Erreur...",
						javax.swing.JOptionPane.ERROR_MESSAGE);
					signature_ok = false; // empêche le lancement du SendThread
					return;
				}
			}
			if( signature_ok )
			{
				fichiers.addAll(signatures);
                zone_password.setText("");
                SendThread t = new SendThread(applet,p); // post des fichiers
                // Lets SendThread remove these files from the shared list if the post fails.
                t.signatures = signatures;
                t.start();
			}
		}

		////////////////////////////////////////////////////////////////////////////////////////
		//////////////////   SIGNATURE CMS DES FICHIERS PAR BOUNCY CASTLE   ////////////////////
		////////////////////////////////////////////////////////////////////////////////////////
		/**
		 * Signe le fichier avec la clé du magasin PKCS12 et écrit la signature CMS détachée,
		 * encodée en PEM, dans un fichier ".sig" à côté du fichier signé.
		 * @param file_to_sign
		 * @param keyStoreFile
		 * @param password
		 * @throws IOException
		 * @throws EDDOSException
		 */
		void sign(File file_to_sign, File keyStoreFile, char[] password) throws IOException, EDDOSException
		{
			// Reads the whole file into memory; if the file is shorter than its reported length,
			// readFully throws EOFException, which propagates as an IOException.
			byte[] buffer = new byte[(int)file_to_sign.length()];
			DataInputStream in = new DataInputStream(new FileInputStream(file_to_sign));
			in.readFully(buffer);
			in.close();
			ArrayList<X509Certificate> certList = new ArrayList<X509Certificate>();
			try 
			{
			  KeyStore store = KeyStore.getInstance("PKCS12");
			  store.load(new FileInputStream(keyStoreFile), password);
			  // Uses the first alias from the store for both the certificate and the private key.
			  String alias = store.aliases().nextElement();			  
			  CertificateFactory cf = CertificateFactory.getInstance("X.509");
			  // Re-parses the stored certificate through an X.509 factory to get an
			  // X509Certificate instance.
			  X509Certificate cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(store.getCertificate(alias).getEncoded()));
			  certList.add(cert);			  

			  CertStore certs = CertStore.getInstance("Collection", new CollectionCertStoreParameters(certList));

			  CMSSignedDataGenerator signGen = new CMSSignedDataGenerator();
			  PrivateKey privatekey = (PrivateKey) store.getKey(store.aliases().nextElement(), password);
			  
			  signGen.addSigner(privatekey, cert, CMSSignedDataGenerator.DIGEST_SHA256);
			  signGen.addCertificatesAndCRLs(certs);
			  
			  CMSProcessable content = new CMSProcessableByteArray(buffer);
			  // Passing false produces a detached signature, so the .sig file holds no copy of the
			  // PDF and must be checked against it.
			  CMSSignedData signedData = signGen.generate(content, false, "SunRsaSign");
			  byte[] signeddata = signedData.getEncoded();
			  
			  FileOutputStream envfos = new FileOutputStream(file_to_sign.getAbsolutePath() + ".sig" );
			  envfos.write(Base64.der2pem(signeddata, "PKCS7").getBytes());
			  
			  envfos.close();
			 } 
			 catch(Exception e) 
			 {
			  // Any failure inside this block, including a keystore load error from a wrong
			  // password, becomes an EDDOSException, which SignThread reports as an invalid
			  // password or certificate.
			  throw new EDDOSException("Erreur pendant la création de la signature : " + e.getMessage(), e);
			 }
           }

	}

	class Progression extends JWindow
	{
		/**
		 * Builds an undecorated window at the top-left corner of the screen, kept on top, showing
		 * the text above an animated image.
		 */
		Progression(String text)
		{
			setSize(new Dimension(250,100));
			setLayout(new BorderLayout());

			JLabel message = new JLabel(text);
			message.setFont(new Font("Times New Roman", Font.BOLD, 16));
			add(message , BorderLayout.CENTER);

			Image image = applet.getImage(applet.getCodeBase(), "com/alternancesoft/tedetis/actes/progress_bar.gif");

			Canvas animation = new Canvas(){
				@Override
				public void paint(Graphics g){
					// Passing the canvas as observer makes later frames of the image trigger
					// repaints.
					g.drawImage(image,20,0,this);
				}
			};
			animation.setPreferredSize(new Dimension(400,50));
			add(animation,BorderLayout.SOUTH);
			setAlwaysOnTop(true);

			setLocation(0,0);
			this.getContentPane().setBackground(Color.LIGHT_GRAY); 
		}			
	}

	class ProgressThread extends Thread
	{
		Progression p;
		/**
		 * The window is created on the calling thread; run only makes it visible.
		 */
		ProgressThread(String message)
		{
			p = new Progression(message);
		}
		public void run()
		{
			p.setVisible(true);
		}
	}
}
