package com.ralnoro.web.services.maker;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;

/**
 * <code>DataSource</code> implements a JavaBeans Activation Framework
 * <code>DataSource</code> suitable for use as an attachment.
 */
public class DataSource implements javax.activation.DataSource {
    /** default name of the <code>DataSource</code> */
    private static final String DEFAULT_SOURCE_NAME ="attachment-output";
    /** default content type of the <code>DataSource</code> */
    private static final String DEFAULT_SOURCE_CONTENT="text/xml";
    /** read buffer size */
    private static final int READ_BUFFER_LEN = 8*1024;
    /** variable member to track the name of the <code>DataSource</code>*/
    private String _name;
    /** variable member to track the content-type of the <code>DataSource</code>*/
    private String _contentType;
    /** variable member to track the byte data of the <code>DataSource</code>*/
    private byte[] _data;

    /**
     * Constructor
     *
     * Constructor that instantiates this <code>DataSource</code> using the
     * given <code>Input Stream</code>
     *
     * @param inputStream
     *        input stream to instantiate this <code>DataSource</code> with.
     *        The stream is read until the end of stream marker and then closed.
     * @exception java.io.IOException
     *            thrown if an I/O error occurs reading the stream.
     */
    public DataSource(InputStream inputStream)
        throws IOException {
        // Defaults are text/xml content type and the name "attachment-output".
        this(DEFAULT_SOURCE_CONTENT,inputStream);
    }

    /**
     * Constructor for <code>DataSource</code> with a content-type.
     *
     * Constructor that instantiates this <code>DataSource</code> using the
     * given <code>contentType</code> and <code>Input Stream</code>
     *
     * @param contentType
     *        a <code>String</code> content type to assign to this data source.
     *        (ex. text/xml, application/base64, ...)
     * @param inputStream
     *        input stream to instantiate this <code>DataSource</code> with.
     *        The stream is read until the end of stream marker and then closed.
     * @exception java.io.IOException
     *            thrown if an I/O error occurs reading the stream.
     */
    public DataSource(String contentType, InputStream inputStream)
        throws IOException {
        this(DEFAULT_SOURCE_NAME
             , contentType
             , inputStream);
    }

    /**
     * Constructor
     *
     * Constructor that instantiates this <code>DataSource</code> using the
     * given <code>contentType</code> and <code>Input Stream</code>
     *
     * @param name
     *        a <code>String</code> name to assign to this data source.
     * @param contentType
     *        a <code>String</code> content type to assign to this data source.
     *        (ex. text/xml, application/base64, ...)
     * @param inputStream
     *        input stream to instantiate this <code>DataSource</code> with.
     *        The stream is read until the end of stream marker and then closed.
     * @exception java.io.IOException
     *            thrown if an I/O error occurs reading the stream.
     */
    public DataSource(String name, String contentType, InputStream inputStream)
        throws IOException {
        _name = name;
        _contentType = contentType;
        // The stream is read fully and buffered in memory, so its whole size is held at once.
        readData(inputStream);
    }

    /**
     * Constructor
     *
     * Constructor that instantiates this <code>DataSource</code> using the
     * given byte data.
     *
     * @param data - a <code>byte[]</code> to instantiate this data source with
     *               NOTE: THIS IS NOT COPIED INTERNALLY! AND CHANGES TO THE
     *               CONTENTS OF THE ARRAY WILL AFFECT THIS DATA SOURCE!
     */
    public DataSource(byte[] data) {
        this(DEFAULT_SOURCE_CONTENT, data);
    }

    /**
     * Constructor
     *
     * Constructor that instantiates this <code>DataSource</code> using
     * the given <code>contentType</code> and byte data.
     *
     * @param contentType
     *        a <code>String</code> content type to assign to this data source.
     *        (ex. text/xml, application/base64, ...)
     * @param data - a <code>byte[]</code> to instantiate this data source with
     *               NOTE: THIS IS NOT COPIED INTERNALLY! AND CHANGES TO THE
     *               CONTENTS OF THE ARRAY WILL AFFECT THIS DATA SOURCE!
     */
    public DataSource(String contentType, byte[] data) {
        this(DEFAULT_SOURCE_NAME, contentType, data);
    }

    /**
     * Constructor
     *
     * Constructor that instantiates this <code>DataSource</code> using the
     * given <code>contentType</code> and byte data.
     *
     * @param name
     *        a <code>String</code> name to assign to this data source.
     * @param contentType
     *        a <code>String</code> content type to assign to this data source.
     *        (ex. text/xml, application/base64, ...)
     * @param data - a <code>byte[]</code> to instantiate this data source with
     *               NOTE: THIS IS NOT COPIED INTERNALLY! AND CHANGES TO THE
     *               CONTENTS OF THE ARRAY WILL AFFECT THIS DATA SOURCE!
     */
    public DataSource(String name, String contentType, byte[] data) {
        _name = name;
        _contentType = contentType;
        // The array is kept by reference, as the constructor docs warn, so later changes show
        // through getInputStream.
        _data = data;
    }

    /**
     * Constructor
     *
     * Constructor that instantiates this <code>DataSource</code> using the
     * given data as a <code>String</code>, encoded as UTF-8.
     *
     * @param data - a <code>String</code> to instantiate this data source with.
     * @exception java.io.IOException - thrown when the encoding is not
     *             supported by Java.
     *
     */
    public DataSource(String data)
        throws IOException {
        this(DEFAULT_SOURCE_CONTENT, data);
    }

    /**
     * Constructor
     *
     * Constructor that instantiates this <code>DataSource</code> using the
     * given <code>contentType</code> and data as a <code>String</code>,
     * encoded as UTF-8.
     *
     * @param contentType - a <code>String</code> to set the content type for
     *                      this <code>DataSource</code>.
     * @param data - a <code>String</code> to instantiate this data source with.
     * @exception java.io.IOException - thrown when the encoding is not
     *             supported by Java.
     *
     */
    public DataSource(String contentType, String data)
        throws IOException {
        this(DEFAULT_SOURCE_NAME, contentType, data);
    }

    /**
     * Constructor
     *
     * Constructor that instantiates this <code>DataSource</code> using the
     * given <code>contentType</code> and data as a <code>String</code>,
     * encoded as UTF-8.
     *
     * @param name - a <code>String</code> to set the name for this
     *               <code>DataSource</code>.
     * @param contentType - a <code>String</code> to set the content type for
     *                      this <code>DataSource</code>.
     * @param data - a <code>String</code> to instantiate this data source with.
     * @exception java.io.IOException - thrown when the encoding is not
     *             supported by Java.
     *
     */
    public DataSource(String name, String contentType, String data)
        throws IOException {
        this(name, contentType, "UTF-8", data);
    }

    /**
     * Constructor
     *
     * Constructor that instantiates this <code>DataSource</code> using the
     * given <code>contentType</code> and data as a <code>String</code>.
     *
     * @param name - a <code>String</code> to set the name for this
     *               <code>DataSource</code>.
     * @param contentType - a <code>String</code> to set the content type for
     *                      this <code>DataSource</code>.
     * @param encoding - a <code>String</code> to set the encoding type for this
     *                   <code>Datasource</code>, null will use the
     *                   native encoding
     * @param data - a <code>String</code> to instantiate this data source with.
     * @exception java.io.IOException - thrown when the encoding is not
     *             supported by Java.
     *
     */
    public DataSource(String name
                      , String contentType
                      , String encoding
                      , String data)
        throws IOException {
        _name = name;
        _contentType = contentType;

        if(encoding == null) {
            // With a null encoding the platform default charset is used, so the bytes may differ
            // between JVMs.
            _data = data.getBytes();
        } else {
            // An unknown encoding name throws UnsupportedEncodingException, which is an
            // IOException.
            _data = data.getBytes(encoding);
        }
    }

    /**
     * Constructor
     *
     * Constructor that instantiates this <code>DataSource</code> using the
     * given <code>Reader</code>, encoded as UTF-8.
     *
     * @param rdr - a <code>Reader</code> to instantiate this data source with,
     *              the internal contents of the reader is read completely.
     * @exception java.io.IOException thrown if an I/O error occurs obtaining
     *            data from the reader.
     *
     */
    public DataSource(Reader rdr)
        throws IOException {
        this(DEFAULT_SOURCE_CONTENT, rdr);
    }

    /**
     * Constructor
     *
     * Constructor that instantiates this <code>DataSource</code> using the
     * given <code>contentType</code> and <code>Reader</code>, encoded as UTF-8.
     *
     * @param contentType - a <code>String</code> to set the content type for
     *                      this <code>DataSource</code>.
     * @param rdr - a <code>Reader</code> to instantiate this data source with,
     *              the internal contents of the reader is read completely
     * @exception java.io.IOException thrown if an I/O error occurs obtaining
     *            data from the reader.
     *
     */
    public DataSource(String contentType, Reader rdr)
        throws IOException {
        this(DEFAULT_SOURCE_NAME, contentType, rdr);
    }

    /**
     * Constructor
     *
     * Constructor that instantiates this <code>DataSource</code> using the
     * given <code>contentType</code> and <code>Reader</code>, encoded as UTF-8.
     *
     * @param name - a <code>String</code> to set the name for this
     *               <code>DataSource</code>.
     * @param contentType - a <code>String</code> to set the content type for
     *                      this <code>DataSource</code>.
     * @param rdr - a <code>Reader</code> to instantiate this data source with,
     *              the internal contents of the reader is read completely
     * @exception java.io.IOException thrown if an I/O error occurs obtaining
     *            data from the reader.
     *
     */
    public DataSource(String name
                      , String contentType
                      , Reader rdr)
        throws IOException {
        this(name, contentType, "UTF-8", rdr);
    }

    /**
     * Constructor
     *
     * Constructor that instantiates this <code>DataSource</code> using the
     * given <code>contentType</code> and <code>Reader</code>.
     *
     * @param name - a <code>String</code> to set the name for this
     *               <code>DataSource</code>.
     * @param contentType - a <code>String</code> to set the content type for
     *                      this <code>DataSource</code>.
     * @param encoding - a <code>String</code> to set the encoding type for this
     *                   <code>Datasource</code>, null will use the
     *                   native encoding
     * @param rdr - a <code>Reader</code> to instantiate this data source with,
     *              the internal contents of the reader is read completely
     * @exception java.io.IOException thrown if an I/O error occurs obtaining
     *            data from the reader, or when the encoding is not supported.
     *
     */
    public DataSource(String name
                      , String contentType
                      , String encoding
                      , Reader rdr)
        throws IOException {
        _name = name;
        _contentType = contentType;
        // The Reader's chars are converted to bytes only after the whole content is read into
        // memory.
        readData(rdr, encoding);
    }

    /**
     * Reads internal data from a <code>InputStream</code> and stores it in
     * this instance.
     *
     * @param inputStream - The <code>InputStream</code> to read data from.
     *                      The stream is read until the end of stream marker
     *                      and then closed.
     * @exception java.io.IOException - thrown if an I/O error occurs reading
     *             the stream.
     */
    private void readData(InputStream inputStream)
        throws IOException {
        BufferedInputStream bis = new BufferedInputStream(
                                                                     inputStream);
        ByteArrayOutputStream baos
            = new ByteArrayOutputStream();
        BufferedOutputStream bos
            = new BufferedOutputStream(baos);
        //read
        byte[] data = new byte[READ_BUFFER_LEN];
        int i;

        try {
            // read returns -1 only at end of stream, and a return of 0 just loops again; only the i
            // bytes actually read are written.
            while (( i=bis.read(data,0, READ_BUFFER_LEN))!=-1) {
                bos.write( data,0,i);
            }

            // The flush is required before toByteArray, because BufferedOutputStream may still hold
            // up to its buffer size in bytes.
            bos.flush();
            _data = baos.toByteArray();
        } finally {
            try {
                // Closed even when reading fails; a failure on close is only printed.
                bis.close();
            } catch(IOException e) {
                e.printStackTrace();
            }
        }

        try {
            // Closing the byte-array chain releases nothing external; this close is only for
            // tidiness.
            bos.close();
        } catch(IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads internal data from a <code>Reader</code> and stores it in this
     * instance using the given encoding.
     *
     * @param rdr - The <code>Reader</code> to read data from, the internal
     *              contents of the reader is read completely
     * @param encoding - The desired encoding type.
     * @exception java.io.IOException - thrown when there is an exception
     *            reading the <code>Reader</code>.
     */
    private void readData(Reader rdr
                          , String encoding)
        throws IOException {
        BufferedReader brdr = new BufferedReader(rdr);
        StringBuffer sb = new StringBuffer(READ_BUFFER_LEN);

        //read
        char[] data = new char[READ_BUFFER_LEN];
        int i;

        try {
            while (( i=brdr.read(data,0, READ_BUFFER_LEN))!=-1) {
                sb.append(data,0,i);
            }
            if(encoding == null) {
                // Null encoding falls back to the platform default charset, as in the String
                // constructor.
                _data = sb.toString().getBytes();
            } else {
                _data = sb.toString().getBytes(encoding);
            }
        } finally {
            try {
                // The caller's Reader is closed through this wrapper, even when reading fails.
                brdr.close();
            } catch(IOException e) {
                e.printStackTrace();
            }
        }
    }

    /* inherited DataSource methods */
    
    /**
     * Method getName
     *
     * Returns the name of the DataSource suitable for other application
     * facilities.
     *
     * @return a <code>String</code> representing the name of this 
     *         <code>DataSource</code>.
     */
    public String getName() {
        return _name;
    }

    /**
     * Method getContentType
     *
     * Returns the content type of the DataSource.
     *
     * @return a <code>String</code> representing the content type.
     */
    public String getContentType() {
        return _contentType;
    }

    /**
     * Method getInputStream
     *
     * Returns the InputStream of the DataSource.
     *
     * @return an <code>InputStream</code> for the DataSource
     */
    public InputStream getInputStream()
        throws IOException {
        // Each call returns a fresh stream over the same array, so repeated reads are possible.
        return new ByteArrayInputStream(_data);
    }

    /**
     * Method getOutputStream
     *
     * Output is not supported, so null is always returned.
     *
     * @return null
     */
    public OutputStream getOutputStream() 
        throws IOException {
        // Writing is not supported, so callers must handle a null stream.
        return null;
    }

}
