package com.wm.app.tn.util;

import com.wm.app.b2b.server.ContentHandler_XML;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ProtocolInfoIf;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.tn.err.SystemLog2;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.ValuesEmulator;
import com.wm.net.HttpHeader;
import com.wm.util.Values;
import com.wm.util.tspace.Reservation;
import com.wm.util.tspace.ReservationAgent;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * ContentHandler_XML_TN ContentHandler
 *
 * Before the standard ContentHandler_XML processing, it detects
 * if the document is larger than the configured threshold.
 * If so, the document is written to a Reservation and parsed
 * from there; $reservation is then placed in the pipeline.
 */
public class ContentHandler_XML_TN extends ContentHandler_XML {
  private static final int READ_BUFFER_SIZE = 40000;

  @Override
  public Values getInputValues(InputStream is, InvokeState invokeState) throws IOException {
    Values input = new Values();

    String protocol = null;
    try {
      ProtocolInfoIf pi = invokeState.getProtocolInfoIf();
      IData transport = null;
      if (pi != null) {
        transport = (IData)pi.getProtocolProperty("transport");
        if (transport != null) {
          protocol = ValuesEmulator.getString(transport, "protocol");
          // A reverse-invoke request counts as HTTP only when the transport record carries an http
          // or https entry.
          if ( "REVINVOKE".equalsIgnoreCase(protocol) ) {
            IDataCursor cursor = transport != null ? transport.getCursor():null;
            if ( cursor != null && (cursor.first("http") || cursor.first("https")) ) {
              protocol = "REVINVOKE_http";
            }
            if ( cursor != null ) {
              cursor.destroy();
            }
          }
        }
      }

      if ( "ftp".equalsIgnoreCase(protocol) ) {
        is = this.handleFtpTransaction(is,invokeState, input);
      } else if ( "http".equalsIgnoreCase(protocol) || "https".equalsIgnoreCase(protocol) ) {
        is = this.handleHttpTransaction(is,invokeState, input);
      } else if ( "REVINVOKE_http".equalsIgnoreCase(protocol) ) {
        is = this.handleHttpTransaction(is,invokeState, input);
      } else { //unknown
        is = this.handleFtpTransaction(is,invokeState, input);
      }
    } catch (Throwable t) {
      // A failure while staging the document is placed in the pipeline as an error rather than
      // thrown, and parsing still goes on with the stream held at that point.
      input.copyFrom(Service.throwError(t));
    }

    Values node = super.getInputValues(is, invokeState);

    // Close the stream if there was a reservation
    if ( input.get("$reservation") != null ) {
      // Only a reservation stream is closed here; otherwise the caller's stream stays open.
      is.close();
    }

    // Combine with the input being passed to dispatcher
    input.copyFrom(node);
		
    return input;
  }

  /*
   *  If the size of the received document over a HTTP post
   *  (rendered in Content-Length) is specified and
   *  over a predetermined value, then a Reservation
   *  is performed.
   *
   *  In the case of a chunked document, the streamed data is likewise
   *  checked against the predetermined value and a Reservation
   *  is generated if it is exceeded.
   *
   *  NOTE: The pipeline will contain $reservation in 
   *  such cases.
   */
  private InputStream handleHttpTransaction(
    InputStream is,
    InvokeState invokeState,
    com.wm.util.Values input) throws Exception {

    // A negative threshold turns large-document handling off, so the stream is passed through
    // untouched.
    int lg = Config.getLargeDocThreshold();
    if ( lg < 0 ) {
      return is;
    }

    BufferedInputStream bis = new BufferedInputStream(is, READ_BUFFER_SIZE);
    int contentLength = this.getContentLength(invokeState);
    // getContentLength reports a chunked request as -2; the count is then rebuilt from the bytes
    // actually read.
    boolean isChunked = (contentLength == -2);
    ByteArrayOutputStream baos = null;
 
    if(isChunked) {
      baos = new ByteArrayOutputStream();
      contentLength = 0;
      byte [] data = new byte[READ_BUFFER_SIZE];
      int read = 0;
      while ( true ) {
        read = bis.read(data, 0, READ_BUFFER_SIZE);
        if (read < 0) break;
        contentLength += read;
        baos.write(data, 0, read);
        // If the size of the data read exceeds the threshold, we will
        // put the stream into a reservation.
        if (contentLength > lg) break;
      }
      // If the data has not exceeded the threshold, then we'll just pass 
      // it along to the service.
      if(contentLength <= lg) {
        // At or under the threshold the whole chunked body is already in memory, so it is replayed
        // from the buffer.
        return new ByteArrayInputStream(baos.toByteArray());
      }
    }


    // Also false when the length is unknown (-1) or within the threshold, so the original stream
    // is returned unread.
    if ( contentLength > lg) {
      ReservationAgent ra = ReservationAgent.current();
      Reservation r = ra.createReservation(contentLength);
      BufferedOutputStream bos = new BufferedOutputStream(r.getOutputStream(), READ_BUFFER_SIZE);
      if(isChunked) {
        // Bytes already consumed while measuring the chunked body must go first, or the
        // reservation would start mid-document.
        bos.write(baos.toByteArray());
      }
      byte [] data = new byte[READ_BUFFER_SIZE];
      int bytesRead = 0;
      int actualContentLength = 0;
      while ( true ) {
        bytesRead = bis.read(data, 0, READ_BUFFER_SIZE);
        if ( bytesRead < 0 ) {
          break;
        }
        if(isChunked) {
          contentLength += bytesRead;
          // For chunked input the reservation is grown as data arrives, since the final size is
          // not known ahead of time.
          ra.resizeReservation(r, contentLength);
        }
        bos.write(data, 0, bytesRead);
        actualContentLength += bytesRead;
      }

      // More bytes than Content-Length declared is a hard error; fewer is only logged as a
      // warning.
      if (contentLength < actualContentLength){
        SystemLog2.logError(5,
          4160,
          new String[]{Integer.toString(contentLength),
           Integer.toString(actualContentLength)});
        throw new ServiceException("The content-length (" + contentLength 
          + ") specified in handleLargeDoc is less than the length of the "
          + "content (" + actualContentLength + ") sent.");
      } else if (contentLength > actualContentLength){
        SystemLog2.logWarning(5,
          4161,
          new String[]{Integer.toString(contentLength),
           Integer.toString(actualContentLength)});
      }
      bos.flush();
      bos.close();
      // Hint the caller that it will have to close the stream
      input.put("$reservation", r);
      return r.getInputStream();
    }

    return is;
  }

  /*
   *  If the size of the received document over a FTP
   *  (not rendered in Content-Length) is 
   *  over a predetermined value, then a Reservation
   *  is performed.
   *
   *  NOTE: The pipeline will contain $reservation in 
   *  such cases.
   */
  private InputStream handleFtpTransaction(
    InputStream is,
    InvokeState invokeState,
    com.wm.util.Values input) throws Exception {

    int lg = Config.getLargeDocThreshold();
    if ( lg < 0 ) {
      return is;
    }

    BufferedInputStream bis = new BufferedInputStream(is, READ_BUFFER_SIZE);

    int bytesRead = 0;
    ByteArrayOutputStream baos = new ByteArrayOutputStream();

    byte [] data = new byte[READ_BUFFER_SIZE];
    int read = 0;
    while ( true ) {
      read = bis.read(data, 0, READ_BUFFER_SIZE);
      if (read < 0) break;
      bytesRead += read;
      baos.write(data, 0, read);
      // Same threshold test as the chunked HTTP path: at most one buffer beyond the threshold is
      // held in memory.
      if (bytesRead > lg) break;
    }

    // If we haven't exceeded our limit, go ahead and return.
    if(bytesRead <= lg) {
      return new ByteArrayInputStream(baos.toByteArray());
    }

    // If the document is large - then we should put this
    // into a reservation.
    ReservationAgent ra = ReservationAgent.current();
    // Starts from the bytes already buffered, e.g. a threshold of 100000 with 40000-byte reads
    // stops at 120000.
    int size = bytesRead;
    Reservation r = ra.createReservation(size);
    BufferedOutputStream bos = new BufferedOutputStream(r.getOutputStream(), READ_BUFFER_SIZE);
    bos.write(baos.toByteArray());
    byte [] content = new byte[READ_BUFFER_SIZE];
    while ( true ) {
      bytesRead = bis.read(content, 0, READ_BUFFER_SIZE);
      if ( bytesRead < 0 ) break;
      size+=bytesRead;
      // The reservation is resized after every read because FTP gives no total length up front.
      ra.resizeReservation(r,size);
      bos.write(content, 0, bytesRead);
    }
    bos.flush();
    bos.close();
    input.put("$reservation", r);

    return r.getInputStream();
  }

  /*
   *  Returns the Content-Length of the request, -1 if unknown,
   *  or -2 if the request is chunked.
   */
  private int getContentLength(InvokeState invokeState) {
    int result = -1;
    ProtocolInfoIf protoInfo = invokeState.getProtocolInfoIf();
    if (protoInfo == null) {
      return result;
    }
			
    if (protoInfo.getProtocolProperty("Req_Header")  instanceof HttpHeader){
      HttpHeader hdr = (HttpHeader)protoInfo.getProtocolProperty("Req_Header");
      if (hdr.isChunked()) {
        return -2;
      }
      try {
        // A missing or non-numeric header yields -1, treated as unknown length.
        result = Integer.parseInt(hdr.getFieldValue("Content-Length"));
      } catch (NumberFormatException ne) {
          result = -1;
      }
    }
			
    return result;		 
  }
}
