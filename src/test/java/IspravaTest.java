/*
 * Checks how an Isprava built from JSON text is mapped into the JSON it sends. Each test appends
 * extra keys to a fixed person, builds the object and parses the output of toJson(null) back with
 * Gson to compare single fields. A ParseException is expected when a required key is missing or a
 * birth date cannot be read. A copy made for logging is compared with the copy that is sent.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.ParseException;

import org.junit.Test;

public class IspravaTest {
    /**
     * Keys are given without braces, so a test can append more keys starting with a comma, or
     * rename one key to drop it.
     */
    private static final String PERSON = "\"FirstName\": \"Ana\", \"LastName\": \"Horvat\", \"IDNumber\": \"123\"";

    /**
     * The keys must be empty or begin with a comma, because they are placed right after PERSON
     * inside the braces.
     */
    private static JsonObject mapped(String keys) throws ParseException {
        return JsonParser.parseString(new Isprava("{" + PERSON + keys + "}").toJson(null)).getAsJsonObject();
    }

    @Test
    public void documentTypeDependsOnTypeAndCountry() throws ParseException {
        String[][] table = {{"P", "HR", "028"}, {"P", "SI", "002"}, {"I", "HR", "051"},
                {"I", "SI", "027"}, {"D", "HR", "051"}, {"D", "SI", "032"}};
        for (String[] row : table) {
            JsonObject json = mapped(", \"_DocumentType\": \"" + row[0] + "\", \"ISO_A2\": \"" + row[1] + "\"");
            // The message names the type and the country, so a failing row can be told apart.
            assertEquals(row[0] + " " + row[1], row[2], json.get("document_type").getAsString());
        }
    }

    @Test
    public void birthDateIsRewrittenOrLeftUnsetOrRejected() throws ParseException {
        assertEquals("07.03.1985", mapped(", \"BirthDate\": \"1985-03-07\"").get("date_of_birth").getAsString());
        // An empty birth date leaves the key out instead of failing.
        assertFalse(mapped(", \"BirthDate\": \"\"").has("date_of_birth"));
        try {
            mapped(", \"BirthDate\": \"nije datum\"");
            fail("neispravan datum prihvacen");
        } catch (ParseException expected) {
        }
    }

    @Test
    public void sexIsUpperCasedAndFBecomesZ() throws ParseException {
        assertEquals("Ž", mapped(", \"Gender\": \"f\"").get("sex").getAsString());
        assertEquals("M", mapped(", \"Gender\": \"m\"").get("sex").getAsString());
    }

    @Test
    public void nameSurnameAndNumberAreRequired() {
        for (String missing : new String[]{"FirstName", "LastName", "IDNumber"}) {
            try {
                // Renaming the key, for example FirstName to Other, keeps its value but removes
                // the required name.
                new Isprava("{" + PERSON.replace(missing, "Other") + "}");
                fail(missing + " nije obavezan");
            } catch (ParseException expected) {
            }
        }
    }

    @Test
    public void logCopyCutsImagesAndKeepsTheId() throws ParseException {
        String image = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        Isprava isprava = new Isprava("{" + PERSON + ", \"ImageFace\": \"" + image + "\", \"ImageDocumentBack\": \"\"}");

        JsonObject log = JsonParser.parseString(isprava.toJsonForLog(5L)).getAsJsonObject();
        // The 26-letter image is logged as the characters from B through O followed by three dots.
        assertEquals("BCDEFGHIJKLMNO...", log.get("image_face").getAsString());
        assertEquals("", log.get("image_back").getAsString());

        // Making the log copy changes neither the image that is sent nor the 5 given as the id.
        JsonObject sent = JsonParser.parseString(isprava.toJson(null)).getAsJsonObject();
        assertEquals(image, sent.get("image_face").getAsString());
        assertEquals("5", sent.get("id").getAsString());
    }
}
