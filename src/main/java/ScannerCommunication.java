/*
 * Sends HTTP POST requests to a scanner service on localhost, at the configured port, and returns
 * its reply reshaped into parseable JSON. Replies arrive wrapped as pisprava(...) with unquoted
 * keys, and beautifyJson strips the wrapper and quotes the status and id keys. Any HTTP, IO or
 * interruption error produces null instead of an exception.
 */
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.log4j.Logger;

public class ScannerCommunication {
    private static final Logger LOG = Logger.getLogger(ScannerCommunication.class);
    private String address;

    public ScannerCommunication() {
        this.address = "http://localhost:" + Configuration.getScannerPort() + "/IDReader/callback=pisprava";
        if (Configuration.isLog()){
            LOG.info(address);
        }

    }

    public String getResponse(String id) throws UnknownHostException, UnsupportedEncodingException {
        // When an id is given it is appended as &id=..., and the same PostMethod is reused for
        // every poll.
        PostMethod post = new PostMethod(address + (id == null ? "" : "&id=" + id));
        String response;
        try {
            post.setRequestEntity(new StringRequestEntity("", "application/json", "UTF-8"));
            HttpClient httpClient = new HttpClient();

            httpClient.executeMethod(post);
            response = post.getResponseBodyAsString();
            // Counts the seconds waited. With scanner.timeout set to 30, the loop stops after at
            // most 30 extra requests even if a status is still reported. A request with a null id
            // never polls.
            int noResponseTimeout = 0;
            // poll once per second while the scanner still reports a status
            while (id != null && response.contains("status: '") && noResponseTimeout < Configuration.getScannerTimeout()) {
                Thread.sleep(1000);
                noResponseTimeout++;
                httpClient.executeMethod(post);
                response = post.getResponseBodyAsString();

            }
            if (Configuration.isLog()){
                LOG.info(response);
            }
            response = beautifyJson(response);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        } catch (HttpException e) {
            e.printStackTrace();
            return null;
        } catch (InterruptedException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        finally {
            // This runs on every path, including the early null returns, so the connection is
            // always released.
            post.releaseConnection();
        }
        return response;
    }

    /**
     * Works by plain text replacement, not parsing. For example, pisprava({status: 'ok', id: 5});
     * becomes {"status": 'ok', "id": 5}, and single-quoted values are left as they are.
     */
    public String beautifyJson(String notJson) {
        String pretty = notJson.replace("pisprava(", "");
        pretty = pretty.replace("{status: ", "{\"status\": ");
        pretty = pretty.replace(" id: ", " \"id\": ");
        pretty = pretty.replace(");", "");
        return pretty;
    }
}
