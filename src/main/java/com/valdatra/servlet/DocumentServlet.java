/*
 * Streams a stored file back to the client, picking the file from the last segment of the request
 * URI and the directory named by the filesystem.storage property. POST requests are handled
 * exactly like GET. doGet checks the name through verifySecurity, sets the content type either to
 * a forced download or through setResponseHeader, maps the name to a file path and copies the file
 * to the response in 4096-byte chunks. Failures are answered with a short HTML message instead of
 * the file.
 */
package com.valdatra.servlet;

import com.valdatra.util.Config;
import com.valdatra.util.Util;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class DocumentServlet extends HttpServlet {

    private static Logger m_log = Config.getLogger(DocumentServlet.class);

    /**
     * Matching is case-sensitive, so "/a.PDF" falls through to application/download; .doc and .rtf
     * share one type, as do .html and .htm.
     */
    public void setResponseHeader(HttpServletResponse p_response, String p_documentName) {
        if (p_documentName.endsWith(".pdf")) {
            p_response.setContentType("application/pdf");
        } else if (p_documentName.endsWith(".txt")) {
            p_response.setContentType("text/plain");
        }   else if (p_documentName.endsWith(".html")) {
            p_response.setContentType("text/html");
        }  else if (p_documentName.endsWith(".htm")) {
            p_response.setContentType("text/html");
        }   else if (p_documentName.endsWith(".gif")) {
            p_response.setContentType("image/gif");
        }  else if (p_documentName.endsWith(".jpg")) {
            p_response.setContentType("image/jpeg");
        }   else if (p_documentName.endsWith(".doc")) {
            p_response.setContentType("application/word");
        }   else if (p_documentName.endsWith(".rtf")) {
            p_response.setContentType("application/word");
        } else {
            p_response.setContentType("application/download");

        }
    }

    public void doPost(HttpServletRequest p_request, HttpServletResponse p_response)
        throws ServletException, IOException {
        doGet(p_request, p_response);
    }

    public void doGet(HttpServletRequest p_request, HttpServletResponse p_response)
        throws ServletException, IOException {
        BufferedOutputStream os = new BufferedOutputStream(p_response.getOutputStream());
        InputStream is = null;
        try {
            p_request.getSession(true);
            Config.getInstance();
            String documentsStorage = Config.getProperty("filesystem.storage");
            String documentName = p_request.getRequestURI();
            // Keeps the last segment with its leading slash: "/docs/a.b.c.pdf" gives "/a.b.c.pdf",
            // and a URI ending in a slash gives just "/".
            documentName = documentName.substring(documentName.lastIndexOf("/"));
            m_log.error("-----------REQUEST: " + p_request.getRequestURI() + ", " + documentName);
            if (Util.isBlankOrNull(documentName) || documentName.equals("/")) {
                p_response.setContentType("text/html");
                os.write("You must specify a document to view.".getBytes());
                os.flush();
                return;
            }
            //-- verify they have permission to view this document; one they may not view is not found
            if (!verifySecurity(documentName)) {
                throw new FileNotFoundException(documentName);
            }

            // A download=true parameter forces the generic download type whatever the extension.
            if("true".equals(p_request.getParameter("download"))){
                p_response.setContentType("application/download");
            } else {
                setResponseHeader(p_response, documentName);
            }

            p_response.setHeader("Expires", "0");

            // Drops the extension and turns every remaining dot into a directory separator, so
            // "/a.b.c.pdf" becomes "/a/b/c"; a name with no dot makes lastIndexOf return -1,
            // substring throws, and the client gets the unknown-error message.
            String fileName = documentName.substring(0, documentName.lastIndexOf(".")).replace('.', '/');
            // After the replace no literal dot is left, so this check can only match dots written
            // percent-encoded, as in "%2e%2e", which decoding turns back into "..".
            if (URLDecoder.decode(fileName, "UTF-8").indexOf("..") >= 0) {
                throw new FileNotFoundException(fileName);
            }
            // fileName starts with a slash, which separates it from the storage directory in the
            // file URL.
            documentName = "file:///" + documentsStorage + fileName;
            URL docUrl = new URL(documentName);
            is = docUrl.openStream();
            byte[] buffer = new byte[4096];
            // Copies until read reports end of stream with -1; only the nread bytes of each read
            // are written.
            for (;;) {
                int nread = is.read(buffer);
                if (nread == -1) {
                    break;
                }
                os.write(buffer, 0, nread);
            }
        } catch (FileNotFoundException fnfe) {
            p_response.setContentType("text/html");
            os.write("The document was not found.".getBytes());
        } catch (Exception e) {
            p_response.setContentType("text/html");
            os.write("An unknown error has occured.".getBytes());
        } finally {
            // Flushes whatever the success or error path wrote, then closes the file if it was
            // opened.
            os.flush();
            if (is != null) {
                is.close();
            }
        }
    }

    public void init(ServletConfig config) throws ServletException {
    }

    /**
     * Receives the last URI segment with its leading slash and extension, such as "/a.b.c.pdf".
     */
    public boolean verifySecurity(String p_documentName) throws ServletException {
        //-- TODO: documents are not secured yet; every document is allowed
        return true;
    }
}
