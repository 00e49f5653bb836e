/*
 * Scans the Java sources in src/main/java for label-array reads with a literal index and keeps the
 * highest index found. It then checks that the English and French label files load, have the same
 * length, are longer than that index and hold no null entries.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * Every labels file holds every index the code reads, and all hold the same count.
 */
public class LabelsTest {

	@Test
	public void everyLanguageHoldsEveryIndexTheCodeReads() throws Exception {
		int highest = 0;
		// Only literal indexes are matched; a read through a variable index is not counted.
		Pattern read = Pattern.compile("(?:levelNames|labels2?|texts|labelTexts)\\[(\\d+)\\]");
		File[] sources = new File("src/main/java").listFiles();
		for (int i = 0; i < sources.length; i++) {
			byte[] bytes = new byte[(int) sources[i].length()];
			FileInputStream in = new FileInputStream(sources[i]);
			in.read(bytes);
			in.close();
			Matcher m = read.matcher(new String(bytes, "UTF-8"));
			while (m.find()) {
				highest = Math.max(highest, Integer.parseInt(m.group(1)));
			}
		}
		assertTrue(highest >= 119);
		String[] english = Utils.readStringArray("/labels_en.dat", this);
		String[] french = Utils.readStringArray("/labels_fr.dat", this);
		assertNotNull(english);
		assertNotNull(french);
		assertEquals(english.length, french.length);
		// Index 119 needs at least 120 entries.
		assertTrue("index " + highest + " is read", english.length > highest);
		for (int i = 0; i < english.length; i++) {
			assertNotNull(english[i]);
			assertNotNull(french[i]);
		}
	}
}
