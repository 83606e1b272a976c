/*
 * Runs one scan-and-upload pass. It requests a scan id from the local scanner service, fetches the
 * scan result under that id and parses it into an Isprava. It then posts the record to the web
 * service along with an optional numeric id taken from the first command-line argument. Failures
 * while reading the scanner are logged and produce a null document, in which case nothing is sent.
 */
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.text.ParseException;

import org.apache.log4j.Logger;

public class Main {
    private static final Logger LOG = Logger.getLogger(Main.class);
    /**
     * Constructed during class initialization, before main runs, which fills the shared properties
     * that every static Configuration getter reads.
     */
    protected static Configuration configuration = new Configuration();

    public static void main(String[] args) throws UnsupportedEncodingException, UnknownHostException {

        Isprava isprava = getIspravaFromScanner();

        String mishId = null;

        if (args.length > 0) {
            mishId = args[0];
        }

        if (isprava != null) {
            pushIspravaToWS(isprava, mishId);
        }
    }

    public static Isprava getIspravaFromScanner() {
        try {
            ScannerCommunication sc = new ScannerCommunication();
            // The first request carries no id. The id read from its reply addresses the second
            // request, which ScannerCommunication repeats until the status text disappears or the
            // timeout runs out.
            String json = sc.getResponse(null);
            if (json == null) {
                return null;
            }
            JsonObject object = JsonParser.parseString(json).getAsJsonObject();

            final String id = object.get("id").getAsString();
            LOG.info("id " + id);

            json = sc.getResponse(id);
            if (json == null) {
                return null;
            }

            // The full scanner reply, including the image data, is logged only when the log
            // property is true.
            if (Configuration.isLog()){
                LOG.info(json);
            }

            return new Isprava(json);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            LOG.fatal(e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            LOG.fatal(e.getMessage());
        } catch (JsonParseException e) {
            System.out.println("Neispravan JSON");
            e.printStackTrace();
            LOG.fatal("Neispravan JSON: " + e.getMessage());
        } catch (ParseException e) {
            System.out.println("Isprava se nije kreirala");
            e.printStackTrace();
            LOG.fatal("Isprava se nije kreirala: " + e.getMessage());
        }
        return null;
    }

    public static void pushIspravaToWS(Isprava isprava, String id) throws UnsupportedEncodingException {
        // An id that is not a number is logged and dropped, leaving mishId null, but the record is
        // still sent. For example, "12a" sends no id, while "12" sends 12.
        Long mishId = null;
        try {
            if (id != null) {
                mishId = Long.valueOf(id);
            }
        } catch (NumberFormatException e) {
            System.out.println("Neispravana argument Id");
            LOG.fatal("Argument ID " + id);
            e.printStackTrace();
        }

        LOG.info("Mish ID " + id);

        WebService ws = new WebService();
        ws.send(isprava, mishId);
    }

    private static boolean argsContains(String[] args, String parameter) {
        for (String s : args) {
            if (s.trim().equals(parameter)) {
                return true;
            }
        }

        return false;
    }

    public Configuration getConfiguration() {
        return configuration;
    }
}
