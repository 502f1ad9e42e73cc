/*
 * Runs HTTP requests built by RESTRequest over HttpURLConnection and measures their timing and
 * throughput. The public methods hand off to one of two paths. completeRestCall sends a JSON body
 * for POST, PUT and DELETE, reads the whole reply as text, and wraps the body, headers, status and
 * elapsed times in a RESTResponse. The two bandwidth tests instead read raw bytes and report
 * thousands of bytes per second, timed after the connection step. Failures surface as
 * RESTServiceException carrying the request, and ping times a plain reachability check.
 */
package com.dradalor.airbi.rest;

import com.dradalor.airbi.util.Logger;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;

public class RESTRequestExecutor {
	
	private static final String TAG = "ab-engine";
	/**
	 * Size in bytes of the buffer that each read call fills in the two bandwidth tests; it bounds
	 * only how much one read can return, not the total counted.
	 */
	private static final int BUFFER_SIZE = 11496;
	
	/**
	 * Retries by recursion: on each failure it sleeps waitTime ms, prints exMsg with the remaining
	 * count, then calls itself with one fewer retry. With retryCount 2 there are up to three
	 * attempts, printing 2 and then 1. Once the count reaches 0, the last exception is rethrown
	 * unchanged.
	 */
	public static final String iterativeExecute(RESTRequest request, int retryCount, long waitTime, String exMsg) throws Exception {
		try {
			return completeRestCall(request).getBody();
		} catch (Exception e) {
			if (retryCount > 0) {
				Thread.sleep(waitTime);
				
				System.out.println(exMsg + " Remaining Attempts:" + retryCount);
				
				return iterativeExecute(request, retryCount - 1, waitTime, exMsg);
			}
			throw e;
		}
	}
	
	/**
	 * Simply executes the request and returns the response body 
	 * @param request
	 * @return
	 * @throws RESTServiceException
	 */
	public static final String execute(RESTRequest request) throws RESTServiceException {
		try {
			return completeRestCall(request).getBody();
		} catch (RESTServiceException e) {
			throw e;
		}
	}

	/**
	 * Returns the complete RestResponse
	 * @param request
	 * @return
	 * @throws RESTServiceException
	 */
	public static final RESTResponse completeExecute(RESTRequest request) throws RESTServiceException {
		try {
			return completeRestCall(request);
		} catch (RESTServiceException e) {
			throw e;
		}
	}


	/**
	 * Times are in ms, measured from before. connectionTime marks when the body has been written
	 * or connect() returned, and after marks the end of reading. Both go into the RESTResponse,
	 * and the status code is set on it only after construction.
	 */
	private static RESTResponse completeRestCall(RESTRequest request) throws RESTServiceException {
		BufferedReader reader = null;
		try {
			long before = System.currentTimeMillis();
			HttpURLConnection con = request.getURLConnection();
			con.setReadTimeout(request.getReadTimeout());
			con.setConnectTimeout(request.getConnectionTimeout());
			// Asks the server to close the connection after this reply rather than keep it alive.
			con.setRequestProperty("Connection", "Close");
			
			// Only these three methods send a body, declared as JSON; getOutputStream opens the
			// connection itself, so no explicit connect is needed on this branch.
			if(con.getRequestMethod().equals("POST") || con.getRequestMethod().equals("PUT") || con.getRequestMethod().equals("DELETE")) {             
				con.setDoInput(true);
				con.setDoOutput(true);
				con.setRequestProperty("Content-Type", "application/json");          
				con.setRequestProperty("Accept", "application/json");
				DataOutputStream dos = new DataOutputStream(con.getOutputStream());
				dos.writeBytes(request.getPOSTBody());
				dos.flush();
			    dos.close();
			} else {
				con.connect();
			}
			long connectionTime = System.currentTimeMillis();
			
			StringBuilder finalOut = new StringBuilder();
			// readLine strips line terminators, so a multi-line reply is joined with no newlines
			// between lines. With HttpURLConnection an HTTP error status makes getInputStream
			// throw, and that ends up in the catch below.
			reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
			String line;
			while ((line = reader.readLine()) != null) {
				finalOut.append(line);
			}
			long after = System.currentTimeMillis();
			
			RESTResponse restResponse = new RESTResponse(con.getHeaderFields(), finalOut.toString(), after - before, connectionTime - before);
			restResponse.setRespCode(con.getResponseCode());
			return restResponse;

		} catch(Exception e) {
			// Cut the message before the query string, if any
			String exMsg = e.getLocalizedMessage();
			String subStringEx = exMsg != null && exMsg.indexOf("?") >= 0 ? exMsg.substring(0, exMsg.indexOf("?")) : exMsg;
			throw new RESTServiceException(request, subStringEx);
		} finally {
			// Closing the reader runs on every path, and if close itself fails, a
			// RESTServiceException is thrown from here.
			if(reader != null) {
				try {
					reader.close();
				} catch(IOException e) {
					Logger.e(TAG, "RestRequestExecutor () exception: " + e.getLocalizedMessage(), Logger.DEBUG_LOG);
					throw new RESTServiceException(request, e.getLocalizedMessage());
				}
			}
		}
	}
	
	
	
	
	

	
	
	
	
	/**
	 * Returns the bandwidth at the end of the whole file download
	 * @param request
	 * @return
	 * @throws RESTServiceException
	 */
	public static final double bandwidthExecute(RESTRequest request) throws RESTServiceException {
		try {
			return bandwidthTest(request);
		} catch (RESTServiceException e) {
			throw e;
		}
	}
	
	/**
	 * Returns the bandwidth:
	 * result[0] at the end of the whole file download
	 * result[1] when a threshold value is reached
	 * @param request
	 * @param evalSize
	 * @return
	 * @throws RESTServiceException
	 */
	public static final double[] bandwidthDoubleEvalExecute(RESTRequest request, double evalSize) throws RESTServiceException {
		try {
			return bandwidthDoubleEvalTest(request, evalSize);
		} catch (RESTServiceException e) {
			throw e;
		}
	}
	
	/**
	 * Returns the time of a reachability check in seconds, so 250 ms gives 0.25. It returns -1
	 * when the host does not answer within 10 s or the lookup throws.
	 */
	public static double ping(String ipAddress) {
		try {
			long before = System.currentTimeMillis();
		    boolean reachable = InetAddress.getByName(ipAddress).isReachable(10000);       // Set timeout max to 10s
		    if(reachable) {
		    	long timing = System.currentTimeMillis() - before;
			    return ((double)timing / (double)1000);
		    } else {
		    	return -1;
		    }
		    
		} catch(Exception e) {
			Logger.e(TAG, "RestRequestExecutor ping() exception: " + e.getLocalizedMessage(), Logger.DEBUG_LOG);
			return -1;
		}
	}
	
	/**
	 * Unlike completeRestCall, uses fixed 10 s timeouts, sends a body only for POST and sets no
	 * request headers.
	 */
	private static double bandwidthTest(RESTRequest request) throws RESTServiceException {
		
		try {
			long before = System.currentTimeMillis();
			HttpURLConnection con = request.getURLConnection();
			con.setReadTimeout(10000);
			con.setConnectTimeout(10000);

			if(con.getRequestMethod().equals("POST")) {             
				con.setDoInput(true);
				con.setDoOutput(true);
				DataOutputStream dos = new DataOutputStream(con.getOutputStream());
				System.out.println("Request: " + request.getPOSTBody());
				dos.writeBytes(request.getPOSTBody());
				dos.flush();
			    dos.close();
			} else {
				con.connect();
			}
			int tot = 0;
			long connectionTime = System.currentTimeMillis();

			
		    InputStream is = con.getInputStream();
			byte[] buf = new byte[BUFFER_SIZE];
		    
	        while ( true )
	        {
	            int len = is.read(buf);
	            if(len == -1) {
	            	// download complete
	            	break;
	            }
	            tot += len;
	        }
	        long after = System.currentTimeMillis();
	        // Divides kilobytes by the seconds spent after connectionTime. For example, 500000
	        // bytes with the connection at 200 ms and the end at 1200 ms gives 500 / 1.0 = 500.
	        double bandwidth = (double)tot / (double)1000 / (double)(((double)(after - before) - (double)(connectionTime - before)) / (double)1000);
			return bandwidth;
		
		} catch(Exception e) {
			System.err.println("RESTRequest Executor:" + e.getLocalizedMessage());
			throw new RESTServiceException(request, e.getLocalizedMessage());
		}
	}
	
	/**
	 * Same download as bandwidthTest, but it also records when the running total first reaches
	 * evalSize bytes, so the early part of the transfer gets its own rate in result[1].
	 */
	private static double[] bandwidthDoubleEvalTest(RESTRequest request, double evalSize) throws RESTServiceException {
		
		try {
			long before = System.currentTimeMillis();
			HttpURLConnection con = request.getURLConnection();
			con.setReadTimeout(10000);
			con.setConnectTimeout(10000);

			if(con.getRequestMethod().equals("POST")) {             
				con.setDoInput(true);
				con.setDoOutput(true);
				DataOutputStream dos = new DataOutputStream(con.getOutputStream());
				System.out.println("Request: " + request.getPOSTBody());
				dos.writeBytes(request.getPOSTBody());
				dos.flush();
			    dos.close();
			} else {
				con.connect();
			}
			int tot = 0;
			long connectionTime = System.currentTimeMillis();

			
		    InputStream is = con.getInputStream();
			byte[] buf = new byte[BUFFER_SIZE];
		    
	        long evalTime = 0;
	        while (true) {
	            int len = is.read(buf);
	            if(len != -1) {
	            	tot += len;
	            	// The evalTime == 0 check keeps only the first crossing of the threshold.
	            	if(tot >= evalSize && evalTime == 0) {
		            	evalTime = System.currentTimeMillis();
		            }
	            } else {
	            	break;
	            }
	        }
	        // If the threshold was never reached, the end of the download serves as the evaluation
	        // time.
	        if(evalTime == 0) {
	        	evalTime = System.currentTimeMillis();
	        }
	        long after = System.currentTimeMillis();
	        // When nothing was read, the eval size counts as 0. Otherwise it is the nominal
	        // evalSize in thousands of bytes, not the exact byte count at the crossing.
	        double evalSizeDouble = (double) tot == 0 ? 0 : (double)evalSize / (double)1000;
	        long completeTestTime = after - before;
	        double connectivityTime = (double)connectionTime - (double)before;
	        double completeTestTimeAdj = (double)completeTestTime - (double)connectivityTime;
	        
	        long evalTimeD = evalTime - before;
	        double evalTimeDAdjusted = (double)evalTimeD - (double)connectivityTime;
	        
	        double bandwidthAdj = ((double)tot / (double)1000) / ((double)completeTestTimeAdj / (double)1000);
	        
	        // Example: evalSize 100000, connection at 100 ms, threshold crossed at 600 ms and
	        // 250000 bytes done at 1100 ms give results {250, 200}.
	        double bandwidthEvalAdj = (double) evalSizeDouble / (double)(evalTimeDAdjusted / (double)1000);
		
			double[] results = new double[] {bandwidthAdj, bandwidthEvalAdj};
			return results;
		
		} catch(Exception e) {
			System.err.println("RESTRequest Executor:" + e.getLocalizedMessage());
			throw new RESTServiceException(request, e.getLocalizedMessage());
		}
	}
}
