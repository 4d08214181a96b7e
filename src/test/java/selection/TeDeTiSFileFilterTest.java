/*
 * Checks the pdf filter against real temporary files and a folder.
 */
package selection;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TeDeTiSFileFilterTest
{
	@Rule
	public TemporaryFolder dossier = new TemporaryFolder();

	@Test
	public void accepteLesPdfEtLesDossiersSeulement() throws Exception
	{
		TeDeTiSFileFilter filtre = new TeDeTiSFileFilter("pdf", "Fichiers PDF");
		assertTrue(filtre.accept(dossier.newFile("acte.pdf")));
		assertTrue(filtre.accept(dossier.newFile("ACTE2.PDF")));
		assertTrue(filtre.accept(dossier.newFolder("actes")));
		assertFalse(filtre.accept(dossier.newFile("acte.txt")));
		// A name ending in pdf without a dot is refused, as accept requires "." plus the
		// extension; upper case passes since both sides are lowercased.
		assertFalse(filtre.accept(dossier.newFile("acte_pdf")));
	}
}
