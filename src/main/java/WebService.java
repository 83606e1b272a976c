/*
 * Posts one Isprava as JSON to an endpoint built by joining ws.url and scanner.name, with
 * api_version and Authorization headers taken from configuration. When logging is on, it logs a
 * trimmed copy of the record, the status code and the response body. A status other than 200 is
 * logged and raised as HttpException, which is caught and printed like any IO or parse failure
 * here, so send returns normally either way.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.log4j.Logger;

public class WebService {
    private static final Logger LOG = Logger.getLogger(WebService.class);
    private String address;

    public WebService() {
        // The two values are joined by plain concatenation with no separator added, so the scanner
        // name is appended directly after the end of ws.url.
        this.address = Configuration.getWSUrl() + Configuration.getScannerName();
        if (Configuration.isLog()) {
            LOG.info(address);
        }
    }

    public void send(Isprava isprava, Long recordId) throws UnsupportedEncodingException {
        PostMethod post = new PostMethod(address);

        try {
            if (Configuration.isLog()) {
                LOG.info(isprava.toJsonForLog(recordId));
            }
            // toJson also sets id on the record, so recordId appears in the body whenever it is
            // not null.
            StringRequestEntity entity = new StringRequestEntity(isprava.toJson(recordId), "application/json", "UTF-8");

            post.setRequestHeader("api_version", Configuration.getWSApiVersion());
            post.setRequestHeader("Authorization", Configuration.getWSAuth());
            post.setRequestEntity(entity);

            HttpClient httpClient = new HttpClient();

            int statusCode = httpClient.executeMethod(post);

            String responseBodyAsString = streamToString(post.getResponseBodyAsStream());
            if (Configuration.isLog()) {
                LOG.info(statusCode);
                LOG.info(responseBodyAsString);
            }

            // Only 200 counts as success; any other code, including other 2xx codes, takes the
            // error path.
            if(statusCode != 200){
                LOG.fatal(responseBodyAsString);
                throw new HttpException(responseBodyAsString);
            }

        } catch (HttpException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        } finally {
            post.releaseConnection();
        }

    }

    /**
     * Joins the lines with the platform line separator and adds none after the last line, so lines
     * "a" and "b" give "a\nb" on Unix. The reader decodes with the platform default charset.
     */
    private String streamToString(InputStream inputStream) throws IOException {
        String newLine = System.getProperty("line.separator");
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder result = new StringBuilder();
        boolean afterFirstLine = false;
        for (String line; (line = reader.readLine()) != null; ) {
            result.append(afterFirstLine ? newLine : "").append(line);
            afterFirstLine = true;
        }

        return result.toString();
    }
}
