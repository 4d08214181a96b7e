// Stand-in for the TeDeTis web page and the browser's Java plug-in that ran the applet (none runs on JDK 17).
// It does the page's part and no more: the parameters given as name=value arguments, the AppletStub
// (parameters, codebase), an AppletContext that loads images with the AWT Toolkit, a window of a page's
// size around the applet, init() and start().
package navigateur;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Toolkit;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;

import selection.AppletMultipleSelection;

public class Navigateur implements AppletStub
{
	Map<String, String> parametres = new HashMap<String, String>();
	URL codebase = AppletMultipleSelection.class.getProtectionDomain().getCodeSource().getLocation();

	public static void main(String[] args)
	{
		demarrer(args);
	}

	/**
	 * Fait ce que fait la page : crée l'applet avec ses paramètres, la met dans une fenêtre, l'initialise et la lance.
	 * @param args les paramètres de la page, en nom=valeur
	 * @return l'applet affichée
	 */
	public static AppletMultipleSelection demarrer(String... args)
	{
		Navigateur page = new Navigateur();
		for ( String arg: args )
			page.parametres.put(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
		AppletMultipleSelection applet = new AppletMultipleSelection();
		applet.setStub(page);
		JFrame fenetre = new JFrame("TeDeTis - Envoi par lot");
		fenetre.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		fenetre.add(applet);
		fenetre.setSize(900, 600);
		applet.init();
		applet.start();
		fenetre.setVisible(true);
		return applet;
	}

	/**
	 * True even before start(), unlike a browser, where applets are active only from start() to
	 * stop().
	 */
	public boolean isActive()
	{
		return true;
	}

	/**
	 * The code base, unlike a browser, which gives the page's URL.
	 */
	public URL getDocumentBase()
	{
		return codebase;
	}

	public URL getCodeBase()
	{
		return codebase;
	}

	public String getParameter(String name)
	{
		return parametres.get(name);
	}

	/** Le contexte de la page : getImage charge l'image, les autres membres ne font rien. */
	public AppletContext getAppletContext()
	{
		return (AppletContext) Proxy.newProxyInstance(AppletContext.class.getClassLoader(), new Class<?>[] { AppletContext.class },
			(proxy, methode, arguments) -> methode.getName().equals("getImage") ? Toolkit.getDefaultToolkit().getImage((URL) arguments[0]) : null);
	}

	public void appletResize(int width, int height)
	{
	}
}
