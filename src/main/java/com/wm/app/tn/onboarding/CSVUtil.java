package com.wm.app.tn.onboarding;

import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.portal.PortalUtils;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.util.Base64;
import com.wm.util.coder.IDataBinCoder;
import com.wm.util.coder.IDataCoder;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class CSVUtil {
	
	
	/**
	 * Each IData chunk holds up to this many CSV records. The header row counts toward the first
	 * chunk, so the first chunk has 249 data rows and later ones 250.
	 */
	private static int MAX_ROW_COUNT = 250;
	
	public static String HEADERS = "Headers";
	
	public static String ROW_LIST = "rowList";
	
	/**
	 * method to get CSV file path and get read it row by row and convert it 
	 * to idata list.
	 * @param csvFileName -> CSV file path
	 * @return -> idata list. Each idata object holds the headers and a chunk of the rows.
	 * @throws Exception 
	 */
	public static ArrayList<IData> getIdatafromCSV(String csvFileName) throws Exception{
		ArrayList<IData> idataList = new ArrayList<IData>();
		// A null name is rejected with error 1008 before any file is opened.
		if(csvFileName == null){
			String error = PortalUtils.formatErrorMessage2(
					"2", 
					"1008",
					SystemLog2.clientFormat(
							2, 
							1008, 
							"fileName"),
					null,
					null);
			throw new IllegalArgumentException(UploadDataUtil.getDecodedErrorMessage(error));
		}
		
		InputStream ios = null;
		try{
			ios = new FileInputStream(csvFileName);
			// FileNotFoundException is turned into error 8003 carrying the file name. Other
			// IOExceptions and parse errors pass through unchanged.
			idataList = getIdatafromCSV(ios);
		}catch(FileNotFoundException e){
			String error = PortalUtils.formatErrorMessage2(
					"2", 
					"8003",
					SystemLog2.clientFormat(
							2, 
							8003, 
							csvFileName),
					null,
					e);
			throw new Exception(UploadDataUtil.getDecodedErrorMessage(error));
		}finally{
			if(null != ios)
				ios.close();
		}
		
		return idataList;
	}
	
	/**
	 * method to get InputStream object of CSV file and get read it row by row and convert it 
	 * to idata list.
	 * @param csvFileInputStream CSV data InputStream 
	 * @return -> idata list. Each idata object holds the headers and a chunk of the rows.
	 * @throws Exception 
	 */
	public static ArrayList<IData> getIdatafromCSV(InputStream csvFileInputStream) throws Exception{
		ArrayList<IData> idataList = new ArrayList<IData>();
		Reader readerStream = null;
		CSVReader csvReader = null;
		
		try{
			// The input is always decoded as UTF-8, whatever the file's actual encoding.
			readerStream = new BufferedReader( new InputStreamReader( csvFileInputStream, "UTF8"));
			csvReader = new CSVReader(readerStream);
			idataList = getIdatafromCSV(csvReader);
		}catch(UnsupportedEncodingException e){
			String error = PortalUtils.formatErrorMessage2(
					"2", 
					"8006",
					SystemLog2.clientFormat(
							2, 
							8006), 
							null,
							e);
			throw new Exception(UploadDataUtil.getDecodedErrorMessage(error));
		}finally{
			// The reader is closed before csvReader, and closing it also closes the caller's
			// InputStream.
			if(readerStream != null)
				readerStream.close();
			if(csvReader != null)
				csvReader.close();
		}
		
		return idataList;
		
	}
	
	/**
	 * method to get CSV string data and get read it row by row and convert it 
	 * to idata list.	
	 * @param csvString
	 * @return -> idata list. Each idata object holds the headers and a chunk of the rows (MAX_ROW_COUNT records per chunk).
	 * @throws Exception 
	 */
	public static ArrayList<IData> getIdatafromCSVString(String csvString) throws Exception{
		ArrayList<IData> idataList = new ArrayList<IData>();
		
		try{
			CSVReader reader = CSVReader.parse(csvString);
			idataList = getIdatafromCSV(reader);
		}catch(Exception e){
			String error = PortalUtils.formatErrorMessage2(
					"2", 
					"8009",
					SystemLog2.clientFormat(
							2, 
							8009), 
							null,
							e);
			throw new Exception(UploadDataUtil.getDecodedErrorMessage(error));
		}
		
		return idataList;
		
	}
	
	/**
	 * method to get CSVReader object and get read it row by row and convert it 
	 * to idata list.
	 * @param reader CSV reader
	 * @return -> idata list. Each idata object holds the headers and a chunk of the rows (MAX_ROW_COUNT records per chunk).
	 * @throws Exception 
	 */
	public static ArrayList<IData> getIdatafromCSV(CSVReader reader) throws Exception{
		int count = 0;	// variable to keep track of number of rows parsed.
		IData idata = IDataFactory.create(); // instantiate a new idata.
		ArrayList<IData> idataList = new ArrayList<IData>();
		ArrayList<String[]> rowList = new ArrayList<String[]>();
		String[] headers = null;
		try { 
			while(reader.readRecord()){
				// The first record is always taken as the header row and is never added to
				// rowList.
				if(count == 0){
					headers = reader.getValues();
					ValuesEmulator.put(idata, HEADERS, headers);
				}
				else
					rowList.add(reader.getValues());
				count++;
				// Example: with 600 records, chunks end after records 250 and 500. The first chunk
				// holds 249 rows and the second 250, and the remaining 100 rows form a third chunk
				// after the loop.
				if(count % MAX_ROW_COUNT  == 0){
					ValuesEmulator.put(idata, ROW_LIST, rowList);
					idataList.add(idata);
					// headers is already set from the first record by this point, so this lookup
					// runs only if that record had no values.
					if(headers == null)
					headers = (String[]) ValuesEmulator.get(idata, HEADERS);
					rowList = new ArrayList<String[]>();
					idata = IDataFactory.create();
					// Every new chunk carries the same header array reference, not a copy.
					ValuesEmulator.put(idata, HEADERS, headers);
				}
			}
			/*
			 * handle left over rows to check if any left.
			 */
			if(count % MAX_ROW_COUNT != 0){
				ValuesEmulator.put(idata, ROW_LIST, rowList);
				idataList.add(idata);
			}
		} catch (IOException e) {
			String error = PortalUtils.formatErrorMessage2(
					"2", 
					"8010",
					SystemLog2.clientFormat(
							2, 
							8010), 
							null,
							e);
			throw new Exception(UploadDataUtil.getDecodedErrorMessage(error));
		}
		
		return idataList;
	}
	
	/**
	 * Serialises the IData with the binary coder and then Base64-encodes it. A null input returns
	 * null.
	 */
	public static String getEncString(IData data) throws Exception{
		IDataCoder coder = new IDataBinCoder();
		String encString = null;
		if(data != null){
			byte[] dataBytes = null;
			try {
				dataBytes = coder.encodeToBytes(data);
				if(dataBytes != null){
					byte[] base64EncBytes = Base64.encode(dataBytes);
					try {
						// Base64 output is pure ASCII, so the platform-default fallback gives the
						// same text.
						encString = new String(base64EncBytes, "ASCII");
					} catch (UnsupportedEncodingException e) {
						encString = new String(base64EncBytes);
					}
				}
			} catch (Exception e) {
				String error = PortalUtils.formatErrorMessage2(
						"2", 
						"8012",
						SystemLog2.clientFormat(
								2, 
								8012), 
								null,
								e);
				throw new Exception(UploadDataUtil.getDecodedErrorMessage(error));
			}
		}
		
		return encString;
	}
	
	/**
	 * Reverses getEncString. A null string fails with a NullPointerException, which is reported as
	 * error 8011.
	 */
	public static IData getIDataFromEncString(String encString) throws Exception{
		IDataCoder coder = new IDataBinCoder();
		IData idata = null;
		try {
			byte[] bytes = null;
			try {
				bytes = encString.getBytes("ASCII");
			} catch (UnsupportedEncodingException e) {
				bytes = encString.getBytes();
			}
			if(bytes != null){
				byte[] decodedBytes = Base64.decode(bytes);
				idata = coder.decodeFromBytes(decodedBytes);
			}
		}catch (Exception e) {
					String error = PortalUtils.formatErrorMessage2(
							"2", 
							"8011",
							SystemLog2.clientFormat(
									2, 
									8011), 
									null,
									e);
					throw new Exception(UploadDataUtil.getDecodedErrorMessage(error));
				}

		return idata;
	}

}
