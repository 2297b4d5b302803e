/*
 * Checks that isJSONValid accepts a JSON error object and a JSON array with a trailing newline,
 * but rejects label-language text and plain receipt text.
 */
package si.daldenor.net.hitrotiskanje;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class JSONUtilsTest {

	@Test
	void napakaStreznikaJeJSONNalepkaInRacunNista() {
		assertTrue(JSONUtils.isJSONValid("{\"error\": true, \"message\": \"Napačno geslo.\"}"));
		assertTrue(JSONUtils.isJSONValid("[{\"error\": true}]\n"));
		assertFalse(JSONUtils.isJSONValid("^XA^CI28^FO20,20^FDModel 1^FS^XZ"));
		assertFalse(JSONUtils.isJSONValid("Tiskomat d.o.o.\nRačun št. 7\nQRKODA[123]QRKODA\n"));
	}
}
