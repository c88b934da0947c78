/*
 * Runs a batch of HTTP requests on an AsyncTask worker thread and reports each one to a
 * RequestListener. processRequests calls onBatchStarted, then performRequest and processItem for
 * each HttpRequest in turn, and finally onRequestsFinished with the failed and success counts. A
 * request of type 0 hands its response stream to the listener, type 1 uploads its item's local
 * file as multipart form data, and type 2 downloads into the item's local path. Progress goes
 * through publishProgress, so onItemUpdated runs on the UI thread while transfers run in the
 * background, and each request keeps its outcome in errorCode, where 0 means success.
 */
package com.welvelix.client.model;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.UUID;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.conn.ConnectTimeoutException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import com.welvelix.client.log.Logger;

public class HttpRequestProcessor extends AsyncTask<HttpRequestProcessor.HttpRequest, HttpRequestProcessor.HttpRequest, Integer>{

    /**
     * Generated once when the class loads, so every request in the process shares one multipart
     * boundary; the Content-Type header and the part delimiters both use it.
     */
    public static final String BOUNDARY = UUID.randomUUID().toString() + "###################fdskflkjfslkjslkjl";

    /**
     * Receives every callback; notifyProgress and processRequests call it without a null check, so
     * it must be set.
     */
    private RequestListener transferItem = null;
    private Object requestArg = null;
    private HttpRequest[] requests = null;


    /**
     * Each callback gets back the requestArg given to the constructor. The value returned by
     * processItem is added to the failed count, and the value returned by handleResponseStream
     * becomes the errorCode of a type 0 request.
     */
    public interface RequestListener {
        void onItemUpdated(Object requestArg, HttpRequest item);
        void onBatchStarted(Object requestArg, HttpRequest... requests);
        int processItem(Object requestArg, int index, HttpRequest item);
        int handleResponseStream(Object requestArg, BufferedInputStream bis);
        void onRequestsFinished(Object requestArg, int failedItems, int successItems, HttpRequest... items);

    }

    @Override
    protected Integer doInBackground(HttpRequest... requests) {
        return processRequests(requests);
    }

    @Override
    protected void onCancelled(Integer result) {
        logCancelled(result);
    }

    @Override
    protected void onPostExecute(Integer result) {
        logCompleted(result);
    }

    @Override
    protected void onProgressUpdate(HttpRequest... values) {
        notifyProgress(values);
    }

    public HttpRequestProcessor(HttpRequest[] requests, RequestListener listener, Object requestArg) {
        this.transferItem = listener;
        this.requestArg = requestArg;
        this.requests = requests;
    }


    /**
     * One request together with its transfer state; performRequest fills in progress and
     * errorCode, which the listener then reads.
     */
    public static class HttpRequest {


        protected SSLSocketFactory sslSocketFactory = null;

        /**
         * requestType must be 0, 1 or 2, and types 1 and 2 need a TransferItem; folder is used
         * only to build the upload file name, and postReq decides whether parameters go in the
         * body or after '?' in the URL.
         */
        public HttpRequest(String endPoint, String parameter, TransferItem item, String folder, int requestType, SSLSocketFactory sslSocketFactory, boolean postReq) {
            this.postRequest = postReq;
            this.sslSocketFactory = sslSocketFactory;
            this.endPoint = endPoint;
            this.parameters = parameter;
            this.requestType = requestType;
            this.item = item;
            this.folder = folder;
            this.progress = (float)0;
            Logger.assertTrue(endPoint != null, "FIXME:: End point not provided");
            Logger.assertTrue(requestType >= 0 && requestType <= 2, "FIXME:: API not implemented");
            if (requestType == 1 || requestType == 2) {
                Logger.assertTrue(item != null, "FIXME:: file down/up load must provide source or destination file");
            }
        }

        protected String endPoint = null;
        protected String parameters = null;
        protected int requestType = 0;
        /**
         * Fraction of the transfer done, from 0 to 1.
         */
        protected Float progress = (float) 0;
        protected TransferItem item = null;
        /**
         * Stays -2 until the request runs; afterwards it is 0 on success, -2 on a general failure,
         * -3 if the task was cancelled before the request started, -4 if a file was not found, or
         * the code given by the server or the listener.
         */
        protected int errorCode = -2;
        protected boolean postRequest = true;

        protected String folder = null;

        /**
         * Any nonzero code counts as an error, including the initial -2 of a request that never
         * ran.
         */
        public boolean hasError() {
            return errorCode != 0;
        }

        @Override
        public String toString() {
            return "BOUNDARY = " + HttpRequestProcessor.BOUNDARY
                    + " endPoint = " + endPoint + " parameter = " + parameters + " requestType = " + requestType
                    + " progress = " + progress + " targetOrSourceFilePath = " + item + " errorCode = " + errorCode
                    + " postReq = " + postRequest;
        }
        public TransferItem getItem() {
            return item;
        }

        /**
         * Set by performRequest for one transfer and cleared in its finally block;
         * openResponseStream and parseResponseCode read it, so they work only inside that window.
         */
        private HttpURLConnection connection = null;
        /**
         * Copy buffer shared by the upload and download loops; each read moves at most 4096 bytes.
         */
        private byte[] buffer = new byte[4096];

        private BufferedInputStream openResponseStream() throws IOException{
            return (connection != null) ? new BufferedInputStream(connection.getInputStream()) : null;
        }

        /**
         * Builds the opening part header, which names the form field fileToUpload and the given
         * file name, or the closing delimiter when close is true. openConnection measures both
         * strings to fix the body length, so the text written later must match them byte for byte.
         */
        private String buildMultipartPart(String name, boolean close) {
            String result =  ((close) ? ("\r\n--" + BOUNDARY + "--\r\n")
                    : ("--" + BOUNDARY + "\r\n" +
                    "Content-Disposition: form-data; name=\"fileToUpload\";filename=\"" + name + "\"" + "\r\n\r\n"));
            return result;
        }

        /**
         * Returns the input unchanged when it is null or when UTF-8 is reported as unsupported;
         * for example "a b/c" becomes "a+b%2Fc".
         */
        private  String urlEncode(String url) {
            if (url != null) {
                try {
                    url = URLEncoder.encode(url, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    Logger.logException(e);
                }
            }
            return url;
        }


        /**
         * Opens and connects the connection and, for a POST with parameters, writes them as the
         * body. An upload's body length is fixed in advance: a 1000 byte file with a 90 byte
         * header and a 45 byte trailer gives 1135, and performRequest must write exactly that many
         * bytes.
         */
        private HttpURLConnection openConnection() throws IOException{

            // GET requests carry parameters in the query string, appended as given without
            // encoding.
            String getParam = (!postRequest && parameters != null) ? ("?" + parameters) : "";

            URL url = new URL(endPoint + getParam);
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setUseCaches(false);
            con.setDoInput(true);
            // getOutputStream fails when output is disabled, so the upload body written in
            // performRequest also needs postRequest to be true.
            con.setDoOutput(postRequest);

            File file = null;
            if (requestType == 1) {
                file = new File(item.getLocalPath());
                con.setRequestProperty("ENCTYPE", "multipart/form-data");
                con.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);
                // performRequest rebuilds this same folder-prefixed, URL-encoded name, so the
                // header length measured here matches the header that is sent.
                String fileName = folder + File.separator + file.getName();
                fileName = urlEncode(fileName);


                con.setRequestProperty("fileToUpload", fileName);
                // Body length is file size plus header and trailer; the cast to int limits it to
                // values below 2^31.
                int contentLen = (int)(file.length() + buildMultipartPart(fileName, true).getBytes().length + buildMultipartPart(fileName, false).getBytes().length);
                con.setFixedLengthStreamingMode(contentLen);

            }


            // Connecting waits up to 30 seconds and each read up to 20 seconds; a timeout surfaces
            // as an exception handled in connectWithRetry.
            con.setConnectTimeout(30 * 1000);
            con.setReadTimeout(20 * 1000);



            // The custom socket factory is applied only to https endpoints, and with it the
            // hostname check is replaced by one that accepts only the single name in the verifier.
            if (endPoint.startsWith("https://") && sslSocketFactory != null) {
                ((HttpsURLConnection)con).setSSLSocketFactory(sslSocketFactory);
                ((HttpsURLConnection)con).setHostnameVerifier(new HostnameVerifier() {
                  @Override
                  public boolean verify(String hostname, SSLSession session) {

                    return hostname.equals("xmpp.service.example");
                  }
                });
            }

            con.connect();


            // Parameters form the raw body, encoded with OutputStreamWriter's default charset.
            if (postRequest && parameters != null) {
                OutputStreamWriter bos= new OutputStreamWriter(con.getOutputStream());
                bos.write(parameters);
                bos.flush();

            }

            return con;
        }

        /**
         * Socket, socket timeout, unknown host, connect timeout and SSL errors are rethrown at
         * once. Any other IOException is logged and retried once by calling itself with retry set
         * to true, and a second failure propagates.
         */
        private HttpURLConnection connectWithRetry(boolean retry) throws Exception {

            HttpURLConnection result = null;
            try {
                result = openConnection();
            } catch (SocketException e) {
                throw e;
            } catch (SocketTimeoutException e) {
                throw e;
            } catch (UnknownHostException e) {
                throw e;
            } catch (ConnectTimeoutException e) {
                throw e;
            } catch (SSLException e) {
                throw e;
            } catch (IOException e) {
                Logger.logException(e);
                if (retry) {
                    throw e;
                } else {
                    Logger.logError("Lets workaround by requesting again");
                    result = connectWithRetry(true);
                }
            }
            return result;
        }


        /**
         * Close errors are logged and swallowed, so the finally block in performRequest goes on to
         * close the remaining streams.
         */
        private void closeInput(BufferedInputStream bis){
            try {
                if (bis != null) {
                    bis.close();
                }
            } catch (Exception ex) {
                Logger.logException(ex);
            }
        }

        private void closeOutput(BufferedOutputStream bos) {
            try {
                if (bos != null) {
                    bos.close();
                }
            } catch (Exception ex) {
                Logger.logException(ex);
            }
        }


        /**
         * Parses the upload reply as XML and walks its RESPONSE elements. The last parseable
         * ERROR_CODE attribute becomes the result, and the value of the first child node of the
         * last element that has children becomes the path. When the result is 0 the path is stored
         * as the item's remote URL; with no RESPONSE element the result stays 0 and the remote URL
         * is set to null.
         */
        private int parseResponseCode() throws ParserConfigurationException, IOException, SAXException {

            int result = 0;
            String path = null;
            InputStream xmlInputStream = connection.getInputStream();
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Do not resolve external entities from the server response
            try {
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException ex) {
                Logger.logException(ex);
            }
            DocumentBuilder db = factory.newDocumentBuilder();
            Document doc = db.parse(xmlInputStream);
            NodeList response = doc.getElementsByTagName("RESPONSE");
            if (response != null && response.getLength() > 0) {
                result = 0;
                for (int i = 0; i < response.getLength(); ++i) {
                    Node node = response.item(i);
                    // 1 is the DOM element node type; any other node is skipped.
                    if (node.getNodeType() == (short) 1) {
                        NamedNodeMap attrs = node.getAttributes();
                        try {
                            int errorCode = Integer.parseInt(attrs.getNamedItem("ERROR_CODE").getNodeValue());
                            result = errorCode;
                        } catch (Exception ex) {
                            Logger.logException(ex);
                        }
                        try {
                            attrs.getNamedItem("ERROR_STR").getNodeValue();
                        } catch (Exception ex) {
                            Logger.logException(ex);
                        }
                        NodeList children = node.getChildNodes();
                        if (children != null && children.getLength() > 0) {
                            path = children.item(0).getNodeValue();
                        }
                    }
                }
            }
            if (result == 0) {
                item.setRemoteUrl(path);
            }

            xmlInputStream.close();
            return result;
        }

        /**
         * Runs this request on the task's worker thread and leaves the outcome in errorCode and
         * progress. Returns false only for an item already done, which processRequests then leaves
         * out of the success count.
         */
        protected boolean performRequest(HttpRequestProcessor task) {
            boolean progressToBeCalled = true;

            // An upload whose item already has a remote URL, or a download whose item already has
            // a label, is not sent again and is reported as complete.
            if (requestType == 1 && item.getRemoteUrl() != null || (requestType == 2 && item.getLabel() != null)) {
                progressToBeCalled = false;

                this.progress = (float)1;
                this.errorCode = 0;
                task.publishProgress(this);

            } else if (!task.isCancelled()) {

                int byteCount = 0;
                BufferedInputStream responseStream = null;
                BufferedInputStream targetFileInputStream = null;
                BufferedOutputStream responseFileOutputStream = null;
                BufferedOutputStream requestStream = null;



                try {
                    connection = connectWithRetry(false);
                    if (requestType == 1) {
                        File file = new File(item.getLocalPath());

                        requestStream = new BufferedOutputStream(connection.getOutputStream());
                        targetFileInputStream = new BufferedInputStream(new FileInputStream(file));

                        String fileName = folder + File.separator + file.getName();
                        fileName = urlEncode(fileName);

                        String header = buildMultipartPart(fileName, false);
                        requestStream.write(header.getBytes());

                        // Loops while the file stream reports available bytes and the task is not
                        // cancelled; a cancel partway through leaves byteCount short, which
                        // triggers the incomplete upload error below.
                        while (!task.isCancelled() && targetFileInputStream.available() > 0) {
                            int count = targetFileInputStream.read(buffer);
                            requestStream.write(buffer, 0, count);
                            requestStream.flush();
                            byteCount += count;
                            // Published only while below 1, for example 2048 of 8192 bytes gives
                            // 0.25; the final value is published once, after the server's reply
                            // has been checked.
                            progress = (float)byteCount/(float)file.length();
                            if (progress < (float) 1) {
                                task.publishProgress(this);
                            }

                        }

                        if (byteCount != file.length()) {
                            throw new IOException("Incomplete file upload... Uploaded = " + byteCount + " Expected = " + file.length());
                        }

                        header = buildMultipartPart(fileName, true);
                        requestStream.write(header.getBytes());
                        requestStream.flush();

                    } else if (requestType == 2) {
                        responseStream = new BufferedInputStream(connection.getInputStream());
                        responseFileOutputStream = new BufferedOutputStream(new FileOutputStream(item.getLocalPath()));

                        // Reads until end of stream or cancellation; progress is computed only
                        // when the server sent a Content-Length, otherwise it stays 0 until the
                        // end.
                        while (!task.isCancelled()) {
                            int readCount = responseStream.read(buffer);
                            if (readCount <= 0) {
                                break;
                            }
                            responseFileOutputStream.write(buffer, 0, readCount);
                            byteCount += readCount;
                            if (connection.getContentLength() > 0) {
                                progress = (float)byteCount/(float)connection.getContentLength();
                                if (progress < 1) {
                                    task.publishProgress(this);
                                }
                            }
                        }

                        // With a known length, a short body such as one cut off by cancellation is
                        // a failure; with an unknown length (-1) any size is accepted.
                        if (connection.getContentLength() != -1) {
                            if (byteCount != connection.getContentLength()) {
                                throw new IOException("Incomplete file download... Downloaded = " + byteCount + " Expected = "
                                        + connection.getContentLength());
                            }
                        }
                    } else  {
                        Logger.assertTrue(false, "FIXME:: Request code not implemented code = "+requestType);
                    }

                    // Checked after the body is sent, so for uploads this call also waits for the
                    // server's reply.
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        throw new IOException("Http Error:: " + connection.getResponseMessage());
                    }

                    this.errorCode = 0;

                    // Type 0 gives the response to the listener, whose return value replaces
                    // errorCode; type 1 takes the code from the XML reply; type 2 keeps 0.
                    if (requestType == 0) {
                        responseStream = openResponseStream();
                        this.errorCode = task.transferItem.handleResponseStream(task.requestArg, responseStream);
                        this.progress = (float)1;
                    } else if (requestType == 1){
                        this.errorCode = parseResponseCode();
                    } else {
                        Logger.logVerbose("Everything seems to be alright download completed successfully");
                    }

                    // Final update for this request, sent whether the code is 0 or a nonzero code
                    // from the listener or server; a request that ends in an exception is not
                    // published here.
                    task.publishProgress(this);

                } catch (FileNotFoundException fnf) {
                    Logger.logException(fnf);
                    this.errorCode = -4;
                }  catch (Exception ex) {
                    Logger.logException(ex);
                    this.errorCode = -2;
                } finally {
                    closeInput(targetFileInputStream);
                    closeInput(responseStream);
                    closeOutput(requestStream);
                    closeOutput(responseFileOutputStream);
                    if (connection != null){
                        connection.disconnect();
                        connection = null;
                    }
                }
            } else {
                // A request reached after cancellation is not sent at all.
                this.errorCode = -3;
            }

            return progressToBeCalled;
        }

    }

    @Override
    protected void onPreExecute() {
        Logger.logInfo(" HttpRequestProcessor:: Before request processing start");
    }

    protected void logCompleted(Integer errorCode) {
        Logger.logInfo(" HttpRequestProcessor:: Request completed with Failed count = "+ errorCode);

    }

    protected void logCancelled(Integer errorCode) {
        Logger.logError(" HttpRequestProcessor:: Request Processing canceled with failed count = " + errorCode);

    }

    /**
     * Forwards each published request to the listener on the UI thread.
     */
    protected void notifyProgress(HttpRequest... requests) {
        for (HttpRequest request: requests) {
            transferItem.onItemUpdated(requestArg, request);
        }
    }


    /**
     * Runs every request in order and returns the sum of processItem's return values as the failed
     * count. index starts at -1 and grows only after a request without error, so for outcomes ok,
     * failed, ok the listener receives 0, 0 and 1.
     */
    protected Integer processRequests(HttpRequest... requests) {
        int failedCounter = 0;
        int successCounter = 0;
        Logger.logInfo(" HttpRequestProcessor:: Request processing started");
        transferItem.onBatchStarted(requestArg, requests);

        Logger.logInfo(" HttpRequestProcessor:: Request processing pre process completed");

        if (requests != null) {
            int index = -1;
            for (HttpRequest permissionRequest : requests) {
                boolean notificationRequired = permissionRequest.performRequest(this);
                if (notificationRequired && !permissionRequest.hasError()) {
                    ++successCounter;
                }
                if (!permissionRequest.hasError()) {
                    ++index;
                }

                failedCounter = transferItem.processItem(requestArg, index, permissionRequest) + failedCounter;
            }
        }

        Logger.logInfo(" HttpRequestProcessor:: Request processing completed with failed count " + failedCounter);


        // Also reached when requests is null, with both counts at zero.
        transferItem.onRequestsFinished(requestArg, failedCounter, successCounter, requests);

        Logger.logInfo(" HttpRequestProcessor:: Request processing post call completed");

        return failedCounter;
    }
}
