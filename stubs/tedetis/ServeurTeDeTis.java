// Stand-in for the TeDeTis web service, which can't be had here: a small working replacement on this machine's
// loopback address. It takes the applet's multipart POST at any path, numbers the lots from 1, stores each file
// as <folder>/<lot>/<file name> with the title and the prefix in <folder>/<lot>/lot.txt, and answers "OK <lot>",
// or "KO <reason>" (storing nothing) when the lot has no title or no file.
// Start: java tedetis.ServeurTeDeTis <port, 0 for a free one> <folder>
package tedetis;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.RequestContext;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ServeurTeDeTis
{
	File dossier;
	int dernier_lot = 0;

	public static void main(String[] args) throws IOException
	{
		demarrer(Integer.parseInt(args[0]), new File(args[1]));
	}

	public static HttpServer demarrer(int port, File dossier) throws IOException
	{
		ServeurTeDeTis service = new ServeurTeDeTis();
		service.dossier = dossier;
		HttpServer serveur = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		serveur.createContext("/", service::recevoir);
		serveur.start();
		System.out.println("Service TeDeTis sur le port " + serveur.getAddress().getPort() + ", lots dans " + dossier.getAbsolutePath());
		return serveur;
	}

	void recevoir(HttpExchange echange) throws IOException
	{
		String reponse;
		try
		{
			reponse = enregistrer(lire(echange));
		}
		catch(Exception e)
		{
			reponse = "KO " + e.getMessage();
		}
		byte[] corps = reponse.getBytes("ISO-8859-1");
		echange.getResponseHeaders().set("Content-Type", "text/plain; charset=ISO-8859-1");
		echange.sendResponseHeaders(200, corps.length);
		echange.getResponseBody().write(corps);
		echange.close();
	}

	Map<String, List<FileItem>> lire(HttpExchange echange) throws Exception
	{
		return new FileUpload(new DiskFileItemFactory()).parseParameterMap(new RequestContext()
		{
			public String getCharacterEncoding()
			{
				return "ISO-8859-1";
			}

			public String getContentType()
			{
				return echange.getRequestHeaders().getFirst("Content-Type");
			}

			public int getContentLength()
			{
				return Integer.parseInt(echange.getRequestHeaders().getFirst("Content-Length"));
			}

			public InputStream getInputStream()
			{
				return echange.getRequestBody();
			}
		});
	}

	synchronized String enregistrer(Map<String, List<FileItem>> parties) throws Exception
	{
		String intitule = parties.containsKey("intitule") ? parties.get("intitule").get(0).getString() : "";
		String prefixe = parties.containsKey("prefixe") ? parties.get("prefixe").get(0).getString() : "";
		List<FileItem> fichiers = new ArrayList<FileItem>();
		for ( List<FileItem> partie: parties.values() )
			if ( !partie.get(0).isFormField() )
				fichiers.addAll(partie);
		if ( intitule.trim().isEmpty() )
			return "KO Le lot n'a pas d'intitul\u00e9";
		if ( fichiers.isEmpty() )
			return "KO Le lot ne contient aucun fichier";
		int lot = ++dernier_lot;
		File dossier_lot = new File(dossier, "" + lot);
		dossier_lot.mkdirs();
		for ( FileItem fichier: fichiers )
			fichier.write(new File(dossier_lot, new File(fichier.getName()).getName()));
		try ( OutputStream description = new FileOutputStream(new File(dossier_lot, "lot.txt")) )
		{
			description.write(("intitule : " + intitule + "\nprefixe : " + prefixe + "\n").getBytes("UTF-8"));
		}
		return "OK " + lot;
	}
}
