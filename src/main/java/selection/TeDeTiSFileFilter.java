package selection;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Filtre du selecteur de fichiers : les dossiers, pour pouvoir naviguer, et les fichiers d'une extension donnée
 * 
 */
public class TeDeTiSFileFilter extends FileFilter
{
	String extension;
	String description;

	public TeDeTiSFileFilter(String extension, String description)
	{
		this.extension = extension;
		this.description = description;
	}

	public boolean accept(File fichier)
	{
		// Both sides are lowercased, so "pdf" accepts ACTE2.PDF; the dot refuses acte_pdf. A null
		// extension throws here.
		return fichier.isDirectory() || fichier.getName().toLowerCase().endsWith("." + extension.toLowerCase());
	}

	public String getDescription()
	{
		return description;
	}
}
