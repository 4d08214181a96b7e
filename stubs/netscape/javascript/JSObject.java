// Stand-in for the browser window that the browser's Java plug-in handed to applets (netscape.javascript.JSObject).
// No registry serves the plug-in, and JDK 17's own JSObject has no getWindow: only the members the applet calls.
// eval prints the script as the page would receive it and keeps the last one, where a test can read it.
package netscape.javascript;

import java.applet.Applet;

public class JSObject
{
	public static String dernier_script;

	public static JSObject getWindow(Applet applet)
	{
		return new JSObject();
	}

	/**
	 * Runs no script, unlike a browser.
	 */
	public Object eval(String script)
	{
		System.out.println("Page : " + script);
		dernier_script = script;
		return null;
	}
}
