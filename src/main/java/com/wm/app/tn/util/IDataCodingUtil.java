package com.wm.app.tn.util;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.util.coder.IDataBinCoder;
import com.wm.util.coder.IDataXMLCoder;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Static helpers for encoding and decoding IData in binary or XML form; each call creates a new
 * coder.
 */
public class IDataCodingUtil {

  //-----------------------------------------------------------------------------
  // IDataCoder
  //-----------------------------------------------------------------------------
  
  /** Returns a binary IData coder */
  public static IDataBinCoder getBinCoder() {
    return new IDataBinCoder();
  }

  /** Returns an XML IData coder */
  public static IDataXMLCoder getXmlCoder() {
    return new IDataXMLCoder();
  }
  
  
  //-----------------------------------------------------------------------------
  // IDataBinCoder
  //-----------------------------------------------------------------------------

  /** Wrap data and encodes it in binary format, using "natural" coder. */
  public static byte[] wrappedBinEncode(Object data) throws IOException {
    // The value is wrapped under the key "data" so any object can be encoded as IData;
    // wrappedBinDecode reads it back from the same key.
    return binEncode(IDataFactory.create(new Object[][]{ {"data", data}}));
  }

  /** Encodes "natural" IData in binary format, using "natural" coder. */
  public static byte[] binEncode(IData data) throws IOException {
    IDataBinCoder coder = getBinCoder();
    return coder.encodeToBytes(data);
  }

  /** Decodes wrapped binary format data, using "natural" coder, and
    *  unwraps it. */
  public static Object wrappedBinDecode(byte[] data) throws IOException {
    IData idata = binDecode(data);
    return ValuesEmulator.get(idata, "data");
  }

  /** Decodes binary format data in "natural" IData, using "natural" coder.
    * Note that some toplevel "natural" IData values must be unwrapped 
    * first. Use wrappedBinDecode() instead! */
  public static IData binDecode(byte[] data) throws IOException {
    IDataBinCoder coder = getBinCoder();
    return coder.decodeFromBytes(data);
  }


  /** Reads binary file, using "natural" coder. */
  public static IData readBinFile(String file) throws IOException {
    IDataBinCoder coder = getBinCoder();
    return coder.readFromFile(new File(file));
  }

  /** Writes binary file, using "natural" coder. */
  public static void writeBinFile(String file, IData data) throws IOException {
    IDataBinCoder coder = getBinCoder();
    // If encode throws, the file stream is not closed.
    FileOutputStream fout = new FileOutputStream(file);
    BufferedOutputStream bout = new BufferedOutputStream(fout);
    coder.encode(bout, data);
    bout.flush();
    // Closing the underlying stream after flushing is enough because the buffer was flushed first.
    fout.close();
  }


  //-----------------------------------------------------------------------------
  // IDataXMLCoder
  //-----------------------------------------------------------------------------

  /** Wrap data and encodes it in XML format, using "natural" coder. */
  public static byte[] wrappedXmlEncode(Object data) throws IOException {
    // Same "data" key wrapping as the binary form; wrappedXmlDecode expects it.
    return xmlEncode(IDataFactory.create(new Object[][]{ {"data", data}}));
  }

  /** Encodes "natural" IData in XML format, using "natural" coder. */
  public static byte[] xmlEncode(IData data) throws IOException {
    IDataXMLCoder coder = getXmlCoder();
    return coder.encodeToBytes(data);
  }

  /** Decodes wrapped XML format data, using "natural" coder, and unwraps it. */
  public static Object wrappedXmlDecode(byte[] data) throws IOException {
    IData idata = xmlDecode(data);
    return ValuesEmulator.get(idata, "data");
  }

  /** Decodes XML format data in "natural" IData, using "natural" coder.
    * Note that some toplevel "natural" IData values must be unwrapped 
    * first. Use wrappedXmlDecode() instead! */
  public static IData xmlDecode(byte[] data) throws IOException {
    IDataXMLCoder coder = getXmlCoder();
    return coder.decodeFromBytes(data);
  }


  /** Reads XML file, using "natural" coder. */
  public static IData readXmlFile(String file) throws IOException {
    IDataXMLCoder coder = getXmlCoder();
    return coder.readFromFile(new File(file));
  }

  /** Writes XML file, using "natural" coder. */
  public static void writeXmlFile(String file, IData data) throws IOException {
    IDataXMLCoder coder = getXmlCoder();
    FileOutputStream fout = new FileOutputStream(file);
    BufferedOutputStream bout = new BufferedOutputStream(fout);
    coder.encode(bout, data);
    bout.flush();
    fout.close();
  }
}
