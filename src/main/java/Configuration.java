/*
 * Reads config.properties from the classpath into one static Properties table and serves its
 * entries through static getters for the scanner, the web service and logging. The table is filled
 * only when an instance is constructed, so the getters see no values until some code has run the
 * constructor, as Main does through its static field.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Configuration {
    private static final Log LOG = LogFactory.getLog(Configuration.class);
    /**
     * All instances share this table, and each construction loads the file into it again, so keys
     * loaded later overwrite earlier ones of the same name.
     */
    private static Properties prop = new Properties();
    private static boolean log = false;


    public Configuration() {
        loadProperties();
    }

    private void loadProperties() {
        try {
            InputStream is = ClassLoader.getSystemClassLoader().getResourceAsStream("config.properties");
            prop.load(is);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static int getScannerTimeout() {
        return Integer.valueOf(prop.getProperty("scanner.timeout"));
    }

    public static String getScannerPort() {
        return prop.getProperty("scanner.port");
    }

    public static String getScannerName() {
        return prop.getProperty("scanner.name");
    }

    public static String getWSUrl() {
        return prop.getProperty("ws.url");
    }

    public static String getWSAuth() {
        return prop.getProperty("ws.auth");
    }

    public static String getWSApiVersion() {
        return prop.getProperty("ws.api");
    }

    public static boolean isLog() {
        return prop.getProperty("log").equalsIgnoreCase("true");
    }
}
