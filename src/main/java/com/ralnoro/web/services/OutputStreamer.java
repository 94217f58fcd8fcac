/*
 * Writes one payload to an output stream. The payload is given at construction as an XML element,
 * a text node, a data handler or a byte array, and each public constructor fills at most one of
 * four source fields. stream checks those fields in a fixed order (element, text, data handler,
 * bytes), writes the first one that is set and then clears it, so a later call writes nothing. The
 * constructor that takes a text node and a message resolves the text up front, either by decoding
 * inline Base64 into bytes or by looking up a "cid:" attachment's data handler. stream always
 * closes the stream it is given, and it prints I/O and XML errors instead of throwing them.
 */
package com.ralnoro.web.services;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.activation.DataHandler;
import javax.xml.stream.XMLStreamException;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMNode;
import org.apache.axiom.om.OMText;
import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;
import org.springframework.ws.mime.Attachment;
import org.springframework.web.util.HtmlUtils;
import org.springframework.ws.soap.axiom.AxiomSoapMessage;

/**
 * OutputStreamer class enables the writer to write stream content to the response outputstream.
 */
public class OutputStreamer implements OutputStreamerInterface {

    /**
     * Label for the stream, used in debug log lines and in exception messages.
     */
    private String _name;
    
    /**
     * Only one of these four sources is set at a time; stream checks them in declaration order.
     */
    private OMElement _streamElement;
    private OMText _streamText;
    private DataHandler _streamDataHandler;
    private byte[] _streamBytes;
    
    /**
     * Chunk size, 8192 bytes, for copying data-handler input to the output.
     */
    private static final int READ_BUFFER_LEN = 8*1024;

    /**
     * Message patterns for the exceptions the attachment constructor throws.
     */
    private static ResourceBundle rb = RB.getResources();
    /**
     * Only stored and returned here; stream does not read it.
     */
    private String _contentType;
    
    /**
     * Logger instance.
     */
    private static final Logger LOG = Logger.getLogger(OutputStreamer.class);


    /**
     * Sets only the name; each public constructor chains here and then sets one source.
     */
    private OutputStreamer(final String name) {
        _name = name;
    }
    
    public OutputStreamer(final String name,
                          final OMElement streamElement) {
        this(name);
        _streamElement = streamElement;
    }
    
    public OutputStreamer(final String name,
                          final OMText streamText) {
        this(name);
        _streamText = streamText;
    }
    
    public OutputStreamer(final String name,
                          final OMText streamText,
                          final AxiomSoapMessage attachmentMsg) throws WSException {
        this(name);
        
        // The "cid:" marker may sit anywhere in the text, and everything after it is the
        // attachment id; for "cid:abc" the index is 0.
        int cidIndex = streamText.getText().indexOf("cid:");
        // A text without "cid:" is inline Base64, with or without a message; outside a message
        // context (a null message) the text is taken as UTF-8.
        if (cidIndex == -1) {
            if (streamText.getText().length() > 0) {
                try {
                    // The text is turned into bytes using the message's declared charset before
                    // decoding, or UTF-8 when there is no message.
                    _streamBytes = Base64.decodeBase64(streamText.getText().getBytes(attachmentMsg != null
                            ? attachmentMsg.getAxiomMessage().getCharsetEncoding() : "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    // An unknown charset name falls back to the platform default charset.
                    _streamBytes = Base64.decodeBase64(streamText.getText().getBytes());
                }
            }
            else {
                // Empty text with no "cid:" is a client data error; the stream name fills the
                // message pattern.
                WSException e = new WSException(MessageFormat.format(
                        rb.getString("OutputStreamer.stream.no.attachment.ex.fmt.txt"), name));
                e.setErrorCode(Constants.FAULT_ERROR_CODE_CLIENT_DATA);
                e.setClientFault(true);
                throw e;
            }
        } else {
            // Skips the four marker characters, so "cid:part1@host" gives the id "part1@host".
            String cid = streamText.getText().substring(cidIndex + "cid:".length());
            Attachment attachment = (attachmentMsg != null) ? attachmentMsg.getAttachment(cid) : null;
            DataHandler dh = (attachment != null) ? attachment.getDataHandler() : null;
            // A missing message, attachment or data handler is reported as a WSException naming
            // both the id and the stream.
            if (dh == null) {
                throw new WSException(MessageFormat.format(
                        rb.getString("OutputStreamer.stream.receive.attachment.failed.ex.fmt.txt"),
                        cid, name));
            }
            _streamDataHandler = dh;
        }
	}
    
    public OutputStreamer(final String name,
                          final DataHandler streamDataHandler) {
        this(name);
        _streamDataHandler = streamDataHandler;
    }
    
    public OutputStreamer(final String name,
                          final byte[] streamBytes) {
        this(name);
        _streamBytes = streamBytes;
    }
    
    public void setContentType(String contentType) {
        _contentType = contentType;
    }
    
    public String getContentType() {
        return _contentType;
    }
    
	/**
	 * A null stream is ignored; otherwise the finally block closes it on every path.
	 */
	public void stream(final OutputStream outputStream) {
            if (outputStream != null) {
                try {
                    boolean debug = LOG.isDebugEnabled();
                    if (debug) {
                        LOG.debug("Streaming input for '" + _name + "' stream:");
                    }
                    // Writes a UTF-8 XML declaration and then the element's children, not the
                    // element's own tags.
                    if (_streamElement != null) {
                        BufferedWriter writer =
                            new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));

                        String header = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
                        writer.write(header);
                        // Flushing here keeps the declaration ahead of any bytes written straight
                        // to the raw stream further down.
                        writer.flush();

                        // Stays true until an element or a non-text node is met; while it is true,
                        // a text node is treated as the whole payload.
                        boolean start = true;                   // Ignore beginning white space.
                        // Running byte offset handed to the hex dump, so successive debug lines
                        // show where each piece sits.
                        int cumlen = 0;
                        Iterator<OMNode> contentIter = _streamElement.getChildren();
                        while (contentIter.hasNext()) {
                            OMNode contentNode = contentIter.next();
                            if (contentNode instanceof OMElement) {
                                // The node is written once to the output; in debug mode it is
                                // serialized a second time into a string only for the log.
                                contentNode.serialize(writer);
                                if (debug) {
                                    StringWriter stringWriter = new StringWriter();
                                    contentNode.serialize(stringWriter);
                                    byte buf[] = stringWriter.toString().getBytes("UTF-8");
                                    LOG.debug(Util.printHexChars(_name, buf, buf.length, cumlen));
                                    cumlen += buf.length;
                                }
                                start = false;
                            }
                            else if (contentNode instanceof OMText) {
                                OMText contentText = (OMText)contentNode;
                                if (start == false) {
                                    // The text is escaped again, as the elements' text is.
                                    String text = HtmlUtils.htmlEscape(contentText.getText(), "UTF-8");
                                    writer.write(text);
                                    writer.flush();
                                    if (debug) {
                                        byte buf[] = text.getBytes("UTF-8");
                                        LOG.debug(Util.printHexChars(_name, buf, buf.length, cumlen));
                                        cumlen += buf.length;
                                    }
                                    start = false;
                                }
                                else { // Ignore beginning white space.
                                    // Whitespace-only leading text is skipped, and start stays
                                    // true, so the next text node is still treated as leading.
                                    if (contentText.getText().trim().length() == 0) {
                                        if (debug) {
                                            LOG.debug("Ignore beginning white space.");
                                        }
                                        continue;
                                    }
                                    // Text that starts with "<" (sent escaped, as "&lt;") is XML
                                    // carried as text and written as it reads; any other leading
                                    // text is taken as Base64 binary.
                                    if (contentText.getText().trim().startsWith("<")) {
                                        writer.write(contentText.getText().trim());
                                        writer.flush();
                                        if (debug) {
                                            byte buf[] = contentText.getText().trim().getBytes("UTF-8");
                                            // This dump starts at offset zero, because nothing
                                            // follows it.
                                            LOG.debug(Util.printHexChars(_name, buf, buf.length));
                                        }
                                    }
                                    else {
                                        // Decoded binary goes to the raw stream, bypassing the
                                        // writer; the writer was flushed after the declaration, so
                                        // the order holds.
                                        BufferedOutputStream bos = new BufferedOutputStream(outputStream);
                                        bos.write(Base64.decodeBase64(contentText.getText().getBytes("UTF-8")));
                                        bos.flush();
                                        if (debug) {
                                            byte buf[] =
                                                Base64.decodeBase64(contentText.getText().getBytes("UTF-8"));
                                            LOG.debug(Util.printHexChars(_name, buf, buf.length));
                                        }
                                    }
                                    // A leading text node holds the whole content; stop here.
                                    break;
                                }
                            }
                            else {
                                // Other node kinds end the leading state but are not written.
                                start = false;
                            }
                        }
                        _streamElement = null;
                    }
                    else if (_streamText != null) {
                        BufferedOutputStream bos = new BufferedOutputStream(outputStream);
                        
                        // Optimized (binary) text carries a data handler whose input is copied
                        // raw; plain text is decoded as Base64 instead.
                        if (_streamText.isOptimized()) {
                            DataHandler dh = (DataHandler)_streamText.getDataHandler();
                            if (dh != null) {
                                InputStream inputStream = dh.getDataSource().getInputStream();
                                if (inputStream != null) {
                                    try {
                                        BufferedInputStream bis = new BufferedInputStream(inputStream);
                                        byte buf[] = new byte[READ_BUFFER_LEN];
                                        int len = 0;
                                        int cumlen = 0;
                                        // Copies in reads of at most 8192 bytes, so a 20,000-byte
                                        // source takes at least three reads; each chunk is flushed
                                        // as soon as it is written.
                                        while ((len = bis.read(buf, 0, READ_BUFFER_LEN)) != -1) {
                                            bos.write(buf, 0, len);
                                            bos.flush();
                                            if (debug) {
                                                LOG.debug(Util.printHexChars(_name, buf, len, cumlen));
                                                cumlen += len;
                                            }
                                        }
                                    } finally {
                                        // Closes the source even when the copy throws; a failed
                                        // close is only printed.
                                        if (inputStream != null) {
                                            try {
                                                inputStream.close();
                                            } catch (IOException ioe) {
                                                ioe.printStackTrace();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        else {
                            // The whole text is decoded in memory and written in one call.
                            bos.write(Base64.decodeBase64(_streamText.getText().getBytes("UTF-8")));
                            bos.flush();                                        
                            if (debug) {
                                byte buf[] = Base64.decodeBase64(_streamText.getText().getBytes("UTF-8"));
                                LOG.debug(Util.printHexChars(_name, buf, buf.length));
                            }
                        }
                        _streamText = null;
                    }
                    else if (_streamDataHandler != null) {
                        // Same chunked copy as optimized text, with the source closed in finally.
                        InputStream inputStream = _streamDataHandler.getInputStream();
                        if (inputStream != null) {
                            try {
                                BufferedInputStream bis = new BufferedInputStream(inputStream);
                                BufferedOutputStream bos = new BufferedOutputStream(outputStream);
                                byte buf[] = new byte[READ_BUFFER_LEN];
                                int len = 0;
                                int cumlen = 0;
                                while ((len = bis.read(buf, 0, READ_BUFFER_LEN)) != -1) {
                                    bos.write(buf, 0, len);
                                    bos.flush();
                                    if (debug) {
                                        LOG.debug(Util.printHexChars(_name, buf, len, cumlen));
                                        cumlen += len;
                                    }
                                }
                            } finally {
                                if (inputStream != null) {
                                    try {
                                        inputStream.close();
                                    } catch (IOException ioe) {
                                        ioe.printStackTrace();
                                    }
                                }
                            }
                        }
                        _streamDataHandler = null;
                    }
                    else if (_streamBytes != null) {
                        BufferedOutputStream bos = new BufferedOutputStream(outputStream);
                        // The bytes are written as they are, with no decoding.
                        bos.write(_streamBytes);
                        bos.flush();
                        if (debug) {
                            LOG.debug(Util.printHexChars(_name, _streamBytes, _streamBytes.length));
                        }
                        _streamBytes = null;
                    }
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                } catch (XMLStreamException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        // Closing here means the caller cannot write to this stream after stream
                        // returns.
                        outputStream.close();
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                    }
                }
            }
	}
}
