package com.weldero.help;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utilities for parsing and manipulation of strings, handling streams and loading classpath resources.
 * Encapsulating some of the common work, making java classes more concise.
 */

public class CommonUtils {
	
	private static final Logger logger = Logger.getLogger(CommonUtils.class.getName());
	private CommonUtils(){
		super();
		throw new UnsupportedOperationException("This class should not be constructed!");
	}
	
	public static Map<String, String> getResourceAsMap(String resourceName){
		return getResourceAsMap(resourceName, null, "=", Boolean.valueOf(true));
	}
	
	/**
	 * Classpath property setup files as map objects
	 * @param resourceName
	 * @param encoding encoding for bytes to String conversion, UTF-8 default is used
	 * @param delimiter Pair delimiter; defaults to '='
	 * @param trimAll weather to trim spaces off keys and values, on null does not trim, true, trims both, false trims only the key
	 * @return
	 */
	public static Map<String, String> getResourceAsMap(String resourceName, String encoding, String delimiter, Boolean trimAll){
		if (resourceName == null)
			return new LinkedHashMap<String, String>();
		
		String content = getResourceContent(resourceName, encoding);
		// getResourceContent throws when the resource is missing, so this null check only covers
		// empty content, for which bytesToString returns null.
		if (content == null || content.length() == 0)
			return new LinkedHashMap<String, String>();

		return toMap(content, delimiter, trimAll, resourceName);
	}
	
	public static Map<String, String> toMap(String content, String delimiter, Boolean trimAll){
		return toMap(content, delimiter, trimAll, null);
	}
	@SuppressWarnings("resource")
	private static Map<String, String> toMap(String content, String delimiter, Boolean trimAll, String resourceName){
		Map<String, String> setup = new LinkedHashMap<String, String>();
		if (content == null || content.length() == 0)
			return setup;
		if (resourceName == null)
			resourceName = "";

		BufferedReader br = null;
		StringReader sr = null;
		try{
			if (delimiter == null)
				delimiter = "=";
			sr = new StringReader(content);
			br = new BufferedReader(sr);

			String line = null, tLine = null;
			while ((line = br.readLine()) != null){
				tLine = line.trim();
				if (tLine.isEmpty())
					continue;
				//handle comment lines
				if (tLine.startsWith("#") || tLine.startsWith("//"))
					continue;

				// The delimiter is used as a regular expression and applied to the untrimmed line,
				// so a limit of 2 keeps any later delimiters inside the value. Lines without a
				// delimiter are skipped.
				String[] nvPair = line.split(delimiter, 2);
				if (nvPair.length != 2)
					continue;

				// trimAll null leaves both key and value as read, including the leading whitespace
				// of indented lines.
				if (trimAll != null){
					if (trimAll){
						nvPair[0] = nvPair[0].trim();
						nvPair[1] = nvPair[1].trim();
					} else
					nvPair[0] = nvPair[0].trim();
				}

				// Later duplicates replace earlier values; the LinkedHashMap keeps the position
				// where the key first appeared.
				if (setup.containsKey(nvPair[0]))
					logger.finest("Duplicate configuration parameter: " + nvPair[0] + "=" + nvPair[1] + "; from " + resourceName);

				setup.put(nvPair[0], nvPair[1]);
			}
		}catch(Throwable t){
			// Any failure, including an invalid delimiter pattern, is rethrown unchecked with the
			// resource name for context.
			throw new IllegalStateException("Problem reading resource requested " + resourceName + ": " + t, t);
		}finally{
			close(br); close(sr);
		}

		return setup;
	}
	
	/**
	 * Load input stream of requested java resource e.g. file from classpath into a byte array
	 * @param resourceName
	 * @return
	 */
	public static byte[] getResourceContentSafely(String resourceName){
		return getResourceContentSafely(CommonUtils.class, resourceName);
	}	
	@SuppressWarnings("resource")
	public static byte[] getResourceContentSafely(Class<?> clazz, String resourceName){
		InputStream is = clazz.getResourceAsStream(resourceName);
		// Class.getResourceAsStream resolves names without a leading '/' relative to the package
		// of clazz.
		if (is == null)
			throw new RuntimeException("File not found (path not URL required) :" + resourceName);
	
		try {
			return getContentFromStream(is);
		}catch(Throwable t){
			throw new IllegalArgumentException("Problem loading resource from classpath:" + t, t);
		}finally {
			close(is);
		}
	}
	
	public static String getResourceContent(String resourceName, String encoding) {
		byte[] bytes = getResourceContentSafely(resourceName);
		return bytesToString(bytes, encoding);
	}
	
	public static String getResourceContent(Class<?> clazz, String resourceName, String encoding) {
		byte[] bytes = getResourceContentSafely(clazz, resourceName);
		return bytesToString(bytes, encoding);
	}

	public static byte[] getContentFromStream(InputStream stream) throws IOException{
		return getContentFromStream(stream, true, 0);
	}
	public static byte[] getContentFromStream(InputStream stream, boolean close) throws IOException{
		return getContentFromStream(stream, close, 0);
	}
	public static byte[] getContentFromStream(InputStream stream, boolean close, int retries) throws IOException{
		return getContentFromStream(stream, close, retries, null);
	}
	public static byte[] getContentFromStream(InputStream stream, boolean close, int retries, byte[] endContent) throws IOException{
		return getContentFromStream(stream, close, retries, endContent, null, null);
	}
	public static byte[] getContentFromStream(InputStream stream, boolean close, int retries, byte[] endContent, OutputStream out, Status stat) throws IOException {
		return getContentFromStream(stream, close, retries, endContent, out, stat, -1, -1);
	}
	
	/**
	 * 
	 * @param stream
	 * @param close
	 * @param retries maximum number of chunk reads retries, with a short pause between each
	 * before giving up, when no bytes are read and failing
	 * @param endContent optional content signaling the end of stream
	 * @param out where to copy the stream to
	 * @param stat call for status updaes
	 * @param expectedContentLength optional expected size
	 * @param timeoutSeconds optional, read timeout
	 * @return
	 * @throws IOException
	 */
	@SuppressWarnings("resource")
	public static byte[] getContentFromStream(InputStream stream, boolean close, int retries, byte[] endContent, OutputStream out
			, Status stat, long expectedContentLength, int timeoutSeconds) throws IOException{
		if (stream == null)
			return null; //cant do anyway
		
		ByteArrayOutputStream baos = null;
		if (out == null)
			baos = new ByteArrayOutputStream();

		byte[] cv = null;
		long totalBytes=0;
		long lastByteTime = System.currentTimeMillis();
		try{
		    boolean log = Boolean.getBoolean("TraceContentRead");
			byte[] b = new byte[100000];
			int l =0, pauseTime = 10;
			if ((endContent != null && endContent.length > 0) || timeoutSeconds > 0)
				pauseTime = 50; // longer pauses when waiting for end content or a timeout
			
			boolean done = false;
			// Loop ends on end of stream (l == -1) or once expectedContentLength bytes are
			// counted; a value of 0 or below means no length limit. masterRetries keeps the
			// starting retry budget so it can be restored after each successful read.
			for(int masterRetries=retries; l != -1 && (expectedContentLength <= 0 || totalBytes < expectedContentLength); ){
				if (timeoutSeconds > 0){
					// With a timeout the retry budget is pinned to 2 on every pass, so only the
					// elapsed time since the last byte ends the wait, not the retry count.
					retries = 2; // the timeout decides when to stop waiting
					// determine if time has expired
					long t = System.currentTimeMillis() - lastByteTime;
					if (t >= timeoutSeconds * 1000L)
						break;
				}
				
				// Reading only when available() is positive keeps read() from blocking; end of
				// stream is then found through retries running out, or, with no retries, through
				// a blocking read returning -1.
				if (stream.available() > 0){
					l = stream.read(b);
					lastByteTime = System.currentTimeMillis();
				}else {// nothing available, check for end content before waiting for more
					if (retries-- > 0){
						// check whether the content read so far ends with the end content
						if (endContent != null && baos != null && baos.size() > endContent.length){
							done = true;
							// cv is the snapshot of what has been read, checked for the marker
							cv = baos.toByteArray();
							// Compares backwards from the last byte: for endContent {'E','N','D'}
							// and content ending "...END", cv[x] is matched against D, N, E in
							// turn, and done stays true only if all three match.
							for(int i = endContent.length - 1, x=cv.length-1; done && i >= 0 && x >= 0; x-- ){
								done = cv[x] == endContent[i--];
							}
							if (done)
								l =-1; // no need to pause, we are done, just close properly
						}

						// pause for rest of input
						if (!done)
							try{
								Thread.sleep(pauseTime);
								if(log){
									String s = baos == null ? "" : String.valueOf(baos.size());
									System.err.println("Pausing for retry " + retries + " @ " + s);
								}
								l = 0;
							}catch(InterruptedException ie){
								// An interrupt ends reading with whatever has been collected so
								// far instead of propagating the interruption.
								retries = 0; // decided to end anyway
								l = -1;
							}
					}else
						l = masterRetries > 0 ? -1 : stream.read(b); // without retries, wait for data or the end of stream
				}

				if (l > 0){
				    totalBytes += l;
				    if (stat != null){
				        stat.update(totalBytes);
				    }
				
					if (baos != null)
						baos.write(b,0,l);
					else if (out != null)
						out.write(b,0,l);
					// Any successful read restores the full retry budget, so retries limits
					// consecutive empty polls, not the total number of pauses.
					retries = masterRetries; // reset pause counter as something has been read
				}
			}
		}finally{
			if (close)
				close(stream);
		}
		if (baos != null)
			return baos.toByteArray();
		else
			return null;
	}
	
	public static String getContentFromStreamAsString(InputStream stream, String encoding) throws IOException{
		return getContentFromStreamAsString(stream, encoding, true);
	}
	
	public static String getContentFromStreamAsString(InputStream stream, String encoding, boolean close) throws IOException{
		byte[] bytes = getContentFromStream(stream, close);
		return bytesToString(bytes, encoding);
	}
	
	public static int find(String search, char[] content, boolean start){
		char[] searchB = search.toCharArray();
		int searchStart = start ? 0 : searchB.length -1;
		int searchEnd = !start ? -1 : searchB.length;
		int searchOff = searchStart;
		for(int x=start ? 0 : content.length -1; start ? x < content.length : x >= 0; x += (start ? 1 : -1)){
			if ((start && content[x] == searchB[searchOff++]) || (!start && content[x] == searchB[searchOff--])){
				if (searchOff == searchEnd){
					// Forwards, returns the index just past the match; backwards, the index where
					// the match starts.
					return start ? ++x : x; //position where matched ended, beginning or end
				}
			}else{
				// step back so the scan resumes one place after where the partial match began
				x -= start ? searchOff - 1 : searchOff - searchStart + 1;
				searchOff = start ? 0 : searchStart;
			}
		}
		
		// When there is no match, returns 0 for a forward search and content.length for a backward
		// one, the positions that leave content unchanged if used as cut points.
		return start ? 0 : content.length;
	}
	
	/**
	 * Returns 0 when both are null, 1 when neither is, -2 when only o1 is null and -1 when only o2
	 * is null.
	 */
	public static byte matchForNull(Object o1, Object o2){
		boolean leftNull = o1 == null, rightNull = o2 == null;
		if (leftNull && rightNull)
		    return 0;
		else if (!leftNull && !rightNull)
		    return 1;
		else if (leftNull)
		    return -2;
		else
		    //right null
		    return -1;
	}
	
	public static String bytesToString(byte[] bytes, String encoding){
		// Empty input gives null, not "", so callers must check for null.
		if (bytes == null || bytes.length == 0)
			return null;

		try{
			if (encoding == null)
				return new String(bytes, "UTF-8");
			else {
				Charset charSet = Charset.forName(encoding);
				return new String(bytes, charSet);
			}
		}catch(Exception e){
			// Falling back to ISO-8859-1 is only possible without an explicit encoding, because it
			// maps every byte to a character; an invalid named encoding throws.
			if (encoding == null)
				return bytesToString(bytes, "ISO-8859-1");
			throw new IllegalStateException("Unreadable content", e);
		}
	}
	
	/**
	 * Concatenate text adding a delimiter between significant items
	 * (fields only and lists can be scanned e.g. Arrays & Set, not Map)) of the incoming parameters, as follows
	 * <ol>The delimiter is not regarded as you may have multiple lists and 
	 * would want to know only the list with content represent (null element also is printed)</ol>
	 * <ol>The delimiter is added if an item having content and it is not the first item</ol>
	 * <ol>The delimiter is not added unless it has items after it must be added</ol>
	 * 
	 * @param trimNulls weather null objects are to be trimmed from output, if disabled delimiter ends up being repeated but does contain a trace of the initial size of data collected
	 * @param delimiter string used to separate elements otherwise concatenated
	 * @param bits Object or arrays, collection or arrays of objects
	 * @return
	 */
	public static String concatDelimited(boolean trimNulls, String delimiter, Object... bits){
		if (bits == null || bits.length == 0)
			return "";
		else if (bits.length == 1 && !(bits[0] instanceof Iterable))
		    //just the one
		    return String.valueOf(bits[0]);
		StringBuilder sb = new StringBuilder();
		return concatDelimited(sb, trimNulls, delimiter, bits).toString();
	}
	
	public static StringBuilder concatDelimited(StringBuilder sb, boolean trimNulls, String delimiter, Object... bits){
		if (bits == null || bits.length == 0)
			return sb;
		
		boolean first = true, written = false;
		for(int i=0; i< bits.length; i++){
		    // first is reset for each argument, so the inner delimiter logic applies within one
		    // collection only; the outer delimiter before it separates it from earlier arguments.
		    first = true;
			Object bit = bits[i];
			if (trimNulls && bit == null)
				// no delimiter either
				continue;
				
			// With trimNulls false, a null argument still gets its delimiter and prints as "null".
			if (delimiter != null && written)
				//add to potential list
				sb.append(delimiter);
			written = true;

			if (bit instanceof Iterable){
				for (Object biti : (Iterable<?>) bit){
					if (trimNulls && biti == null)
						continue;
			
					if (delimiter != null && !first)
						sb.append(delimiter);
					sb.append(String.valueOf(biti));
					first = false;
				}
			}else if (bit instanceof Object[]){
				for (Object biti : (Object[]) bit){
					if (trimNulls && biti == null)
						continue;
	
					if (delimiter != null && !first)
						sb.append(delimiter);
					sb.append(String.valueOf(biti));
					first = false;
				}
			}else
				sb.append(String.valueOf(bit));
		}
		return sb;
	}
	
	public static String concat(boolean trimNulls, Object... bits){
		StringBuilder sb = new StringBuilder();
		return concatDelimited(sb, trimNulls, null, bits).toString();
	}
	
	/**
	 * Get content represented by string/s or string can be extracted from objects represented by array notation
	 * @param delimiter collection/string delimiter, no splitting when null or empty
	 * @param truncFirstLast should be first and last character be truncated, use case is for containers in string representation
	 * @param trim should content be trimmed also
	 * @param in
	 * @return
	 */
	public static Set<String> toSet(String delimiter, boolean truncFirstLast, boolean trim, String... in){
		Set<String> out = new HashSet<String>();
		if (in == null || in.length == 0)
			return out;
		toCollection(out, delimiter, truncFirstLast, trim, in);
		return out;
	}
	public static List<String> toList(String delimiter, boolean truncFirstLast, boolean trim, String... in){
		List<String> out = new LinkedList<String>();
		if (in == null || in.length == 0)
			return out;
		toCollection(out, delimiter, truncFirstLast, trim, in);
		return out;
	}
	
	public static void toCollection(Collection<String> out, String delimiter, boolean truncFirstLast, boolean trim, String... in){
		if (in == null || in.length == 0)
			return;
		for(String string : in){
			if (string == null)
				continue;

			if (truncFirstLast){
				// Strings of length 2 or less become empty, e.g. "[]" becomes "" and "[a]" becomes
				// "a".
				if (string.length() > 2)
					string = string.substring(1, string.length() -1);
				else
					string = "";
			}
				
			if (delimiter != null && !delimiter.isEmpty()){
				// The delimiter is a regular expression and trailing empty pieces are dropped by
				// split; empty pieces within the string are kept.
				String[] bits = string.split(delimiter);
				for (int i = 0; i < bits.length; i++){
					if (trim)
						bits[i] = bits[i].trim();
					out.add(bits[i]);
				}
			}else{
				if (trim)
					string = string.trim();
				out.add(string);
			}
		}
	}
	
	/**
	 * Collect array content into a single array (may contain nulls)
	 * <p><b>Maintains order</b>
	 * @param arrays 
	 * @return
	 */
	public static String[] add(String[]... arrays) {
		if (arrays == null)
			return null;
		else if (arrays.length == 1)
			return arrays[0];
		
		int totalLength = 0;
		for(String[] array : arrays){
			if (array != null)
				totalLength += array.length;
		}
		String[] out = new String[totalLength];
		totalLength = 0;
		for(String[] array : arrays){
			if (array != null){
				System.arraycopy(array, 0, out, totalLength,  array.length);
				totalLength += array.length;
			}
		}
		return out;
	}
	
	/**
	 * Display content, does not end with ','
	 * @param map
	 * @param log logger to print out on
	 * @param level
	 * @param msg message accompanying content
	 */
	@SuppressWarnings("rawtypes")
	public static void logContents(Map<?, ?> map, Logger log, Level level, String msg){
		if (!log.isLoggable(level))
		    return;
		if (map == null){ 
			// With a null msg this logs "null: null".
			log.log(level, msg + ": null");
			return;
		}else{
			StringBuilder sb = null;
			if (msg != null)
				log.log(level, msg);

			for(Entry<?, ?> entry : map.entrySet()){
				sb = new StringBuilder();
				sb.append(entry.getKey()).append(": ").append(entry.getValue());
				log.log(level, sb.toString());
			}
		}
	}
	
	/**
	 * Display content, does not end with ','
	 * @param array
	 * @param log logger to print out on
	 * @param level
	 * @param msg message accompanying content
	 */
	public static void logContents(Object[] array, Logger log, Level level, String msg){
	    if (!log.isLoggable(level))
	        return;
		if (array == null){ 
			log.log(level, msg + ": null");
			return;
		}
		if (msg != null)
			log.log(level, msg);
		for(Object entry : array){
			log.log(level, String.valueOf(entry));
		}
	}
	
	/**
	 * Display content, does not end with ','
	 * @param collection
	 * @param log logger to print out on
	 * @param level
	 * @param msg message accompanying content
	 */
	public static void logContents(Iterable<?> collection, Logger log, Level level, String msg){
	    if (!log.isLoggable(level))
	        return;
		if (collection == null){ 
			log.log(level, msg + ": null");
			return;
		}
		if (msg != null)
			log.log(level, msg);
		for(Object entry : collection){
			log.log(level, String.valueOf(entry));
		}
		
	}
	
	// keeps only the parts of the input matched by the pattern
	public static String filter(String in, Pattern regEx){
		if (in == null || regEx == null)
			return in;
		
	    Matcher m = regEx.matcher( in );
	    StringBuilder sb = new StringBuilder();
	    while ( m.find() ) {
	    	sb.append(m.group());
	    }
	    return sb.toString();
	}

	/**
	 * lines without line endings
	 * @param input
	 * @return empty list when nothing to process
	 */
	@SuppressWarnings("resource")
	public static List<String> toLines(String input){
		List<String> lines = new LinkedList<String>();
		if (input == null || input.isEmpty())
			return lines;
	    
	    StringReader sr = null;
	    BufferedReader br = null;
	    try{
	    	sr = new StringReader(input);
	    	br = new BufferedReader(sr);
		    String line = null;
		    while((line = br.readLine()) != null){
		    	lines.add(line);
		    }
		    
		    return lines;
	    }catch(IOException ioe){
	    	//reading from a string, not expected to happen
	    	throw new IllegalStateException("Somehow the string couldn't be read", ioe);
	    }finally{
	    	// Closing the StringReader first is harmless since neither holds external resources.
	    	close(sr); close(br);
	    }
	}

	public static IOException close(OutputStream out){
		if (out != null)
		    try {
		        out.close();
		    } catch (IOException e) {
		        return e;
		    }
		return null;
	}
	
	public static IOException close(InputStream in){
		if (in != null)
			try{
				in.close();
			}catch(IOException ioe){
				return ioe;
			}
		return null;
	}
	public static IOException close(Reader rdr){
		if (rdr != null)
			try{
				rdr.close();
			}catch(IOException ioe){
				return ioe;
			}
		return null;
	}
	public static IOException close(Socket s){
		if (s != null)
			try{
				s.close();
			}catch(IOException ioe){
				return ioe;
			}
		return null;
	}
	public static IOException close(Writer wtr){
		if (wtr != null)
			try{
				wtr.close();
			}catch(IOException ioe){
				return ioe;
			}
		return null;
	}
	public static SQLException close(Connection conn){
		try{
			if (conn != null && !conn.isClosed())
				conn.close();
		}catch(SQLException se){
			return se;
		}catch(Throwable t){
			// For any non-SQL failure, such as isClosed throwing a runtime exception, close is
			// attempted anyway. A null connection never reaches this point because the null check
			// short-circuits first.
			try {
				conn.close();
			} catch (SQLException e) {
				return e;
			}
		}
		return null;
	}
	public static SQLException close(Statement stmt){
		try{
			if (stmt != null && !stmt.isClosed())
				stmt.close();
		}catch(SQLException se){
			return se;
		}catch(Throwable t){
			try {
				stmt.close();
			} catch (SQLException e) {
				return e;
			}
		}
		return null;
	}
	public static SQLException close(ResultSet rs){
		try{
			if (rs != null && !rs.isClosed())
				rs.close();
		}catch(SQLException se){
			return se;
		}catch(Throwable t){
			try {
				rs.close();
			} catch (SQLException e) {
				return e;
			}
		}
		return null;
	}
	
	public static String toStringTruncated(String s, int keepAtBeginning, int keepAtEnd){
		if (s == null)
			return null;
		
		// when nothing can be cut out only the length is shown
		int sl = s.length();
		// Invalid or negative keep counts and strings too short to shorten give only the length,
		// e.g. ".~5~.". Otherwise "abcdefgh" with 2 and 3 gives "ab...fgh".
		if (sl <= keepAtBeginning + keepAtEnd || keepAtBeginning > sl || keepAtEnd > sl || keepAtBeginning < 0 || keepAtEnd < 0){
			StringBuilder sb = new StringBuilder(6);
			sb.append(".~").append(s.length()).append("~.");
			return sb.toString();
		}
		
		StringBuilder sb = new StringBuilder(keepAtBeginning + keepAtEnd);
		sb.append(s, 0, keepAtBeginning).append("...").append(s, s.length() - keepAtEnd, s.length());
		return sb.toString();
		
	}
	
	/**
	 * Delegate to method dealing with Set of log print filtration exclusions
	 * @param map object to toString, or null
	 * @param exclusions array of keys to exclude from toString
	 * @param hideValue if excluded, show only key of map exclusion and replace it's value
	 * @param sb populated or new StringBuilder, returned by method to add more to the toString
	 * @return returns sb if non null or new StringBuilder as identifier of null map
	 */
	public static StringBuilder toStringFiltered(Map<?,?> map, Object[] exclusions, boolean hideValue, StringBuilder sb){
		if (exclusions == null || exclusions.length == 0)
			return toStringFiltered(map, (Set<?>) null, hideValue, sb);
		
		HashSet<Object> excludeSet = new HashSet<Object>();
		for(Object o : exclusions){
			if (o != null)
				excludeSet.add(o);
		}
		return toStringFiltered(map, excludeSet, hideValue, sb);
	}
	
	/**
	 * @param map object to toString, or null
	 * @param exclusions set of keys to exclude from toString
	 * @param hideValue if excluded, show only key of map exclusion and replace it's value
	 * @param sb populated or new StringBuilder, returned by method to add more to the toString
	 * @return returns sb if non null or new StringBuilder as identifier of null map
	 */
	public static StringBuilder toStringFiltered(Map<?,?> map, Set<?> exclusions, boolean hideValue, StringBuilder sb){
		if (sb == null)
			sb = new StringBuilder();
		
		if (map == null || map.isEmpty())
			return sb;
		
		if (exclusions == null || exclusions.isEmpty()){
			sb.append(map.toString());
			return sb;
		}
		
		for(Entry<?, ?> entry : map.entrySet()){
			Object key = entry.getKey();
			if (exclusions.contains(key)){
				if (hideValue)
					sb.append(key).append("=?*?, ");
			}else
				sb.append(key).append("=").append(entry.getValue()).append(", ");
		}
		
		return sb;
	}
	
	/**
	 * Escape String with slightly different rules than HTMLEntities or JavaScriptEntities in ApacheCommons
	 * @param str input to escape
	 * @param out where the escaped output is appended
	 * @param enclosingChar quote type used, for escaping of same char; '\0' escapes with '%' hex codes instead of JavaScript escapes
	 * @return
	 */
	public static StringBuilder escape(Object str, StringBuilder out, char enclosingChar){
		if(str == null) {
			return out;
	    }
		return escape(str.toString(), out, enclosingChar);
	}
	
	public static StringBuilder escape(String str, StringBuilder out, char enclosingChar){
		if (str == null)
			return out;
		// The NUL char selects percent-encoding: every special or non-printable-ASCII char becomes
		// %XX. Chars above 0xFF produce more than two hex digits because hex only pads and never
		// truncates.
		boolean javaScript = (enclosingChar != '\0');
		int sz;
		sz = str.length();
		for (int i = 0; i < sz; i++) {
		    char ch = str.charAt(i);

		    switch (ch) {
				case '\b':
					if (javaScript)
						out.append("\\b");
					else{
						out.append('%');
						hex(ch, out, 2);
					}
					break;
				case '\t':
					if (javaScript)
						out.append("\\t");
					else{
						out.append('%');
						hex(ch, out, 2);
					}
					break;
				case '\n':
					if (javaScript)
						out.append("\\n");
					else{
						out.append('%');
						hex(ch, out, 2);
					}
					break;
				case '\f':
					if (javaScript)
						out.append("\\f");
					else{
						out.append('%');
						hex(ch, out, 2);
					}
					break;
				case '\r':
					if (javaScript)
						out.append("\\r");
					else{
						out.append('%');
						hex(ch, out, 2);
					}
					break;
				case '\"':
					if (javaScript){
						if (enclosingChar == ch)
							out.append("\\\"");
						else
							out.append(ch);
					}else{
						out.append('%');
						hex(ch, out, 2);
					}
					break;
				case '\'':
					if (javaScript){
						if (enclosingChar == ch)
							out.append("\\'");
						else
							out.append(ch);
					}else{
						out.append('%');
						hex(ch, out, 2);
					}
					break;
				case '/':
					out.append("/"); //left raw
					break;
				case ':':
					if (javaScript)
						out.append(ch);
					else{
						out.append('%');
						hex(ch, out, 2);
					}
					break;
				case '\\':
					if (javaScript)
						out.append("\\\\");
					else{
						out.append('%');
						hex(ch, out, 2);
					}
					break;
				default :
					if( ch <= 0x7f && ch >= 0x20 && (javaScript || ch != '%'))
						// ascii range that doesn't need converting
						out.append(ch);
					else if (javaScript){
						out.append("\\u");
						hex(ch, out, 4);
					}else{
						out.append('%');
						hex(ch, out, 2);
					}
					break;
			}
		}
		return out;
	}
	
	private static StringBuilder hex(char ch, StringBuilder sb, int len) {
        String h = Long.toHexString(ch).toUpperCase();
        if(h.length() < len) {
        	// Pads to len digits: 0xA with len 2 gives "0A". len - h.length() is re-evaluated on
        	// each pass, but h does not change so the count is fixed.
        	for(int x=0; x<len-h.length(); x++) {
            	sb.append('0');
            }
        }
        sb.append(h);
        return sb;
    }
	
	/**
	 * Calculate a date relative to current date
	 * @param offsetYear add or subtract (negative) years
	 * @param offsetMonth add or subtract (negative) months
	 * @param offsetDay add or subtract (negative) days
	 * @param offsetHour add or subtract (negative) hours
	 * @param offsetMinute add or subtract (negative) minutes
	 * @param offsetSecond add or subtract (negative) seconds
	 * @return
	 */
	public static Date calcDate(int offsetYear, int offsetMonth, int offsetDay, int offsetHour, int offsetMinute, int offsetSecond){
		Calendar c = Calendar.getInstance(); // default to current date
		return calcDate(c, offsetYear,offsetMonth,offsetDay,offsetHour,offsetMinute,offsetSecond);
	}
	/**
	 * Calculate a date relative to the date of the given calendar
	 * @param c date to calc relative form
	 * @param offsetYear add or subtract (negative) years
	 * @param offsetMonth add or subtract (negative) months
	 * @param offsetDay add or subtract (negative) days
	 * @param offsetHour add or subtract (negative) hours
	 * @param offsetMinute add or subtract (negative) minutes
	 * @param offsetSecond add or subtract (negative) seconds
	 * @return
	 */
	public static Date calcDate(Calendar c, int offsetYear, int offsetMonth, int offsetDay, int offsetHour, int offsetMinute, int offsetSecond){
		// Fields are added from largest to smallest; the order matters, e.g. adding 1 month to Jan
		// 31 and then 1 day differs from adding the day first. The given calendar is modified in
		// place.
		if (offsetYear != 0)
			c.add(Calendar.YEAR, offsetYear); // add years , negative number for subtracting
		if (offsetMonth != 0)
			c.add(Calendar.MONTH, offsetMonth); // add months , negative number for subtracting
		if (offsetDay != 0)
			c.add(Calendar.DATE, offsetDay); // add days , negative number for subtracting
		if (offsetHour != 0)
			c.add(Calendar.HOUR_OF_DAY, offsetHour); // add hours , negative number for subtracting
		if (offsetMinute != 0)
			c.add(Calendar.MINUTE, offsetMinute); // add minutes , negative number for subtracting
		if (offsetSecond != 0)
			c.add(Calendar.SECOND, offsetSecond); // add seconds, negative number for subtracting
		return c.getTime();
	}
	
	public interface Status{
		void update(long totalBytes);
	}
	
	public static String printMap(String label, Map<?, ?> map){
		return printMap(label, map, Integer.MAX_VALUE);
	}
	
	public static String printMap(String label, Map<?, ?> map, int depth){
		ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
		@SuppressWarnings("resource")
		PrintStream out = new PrintStream(baos);
		printMap(label, map, false, out, depth);
		String rv = baos.toString();
		close(out);
		close(baos);
		return rv;
	}
	
	public static void printMap(String label, Map<?, ?> map, PrintStream out, int depth){
		printMap(label, map, false, out, depth);
	}
	
	public static void printMap(String label, Map<?, ?> map, boolean showTypes, PrintStream out, int depth){
		out.print(label);
		out.println(":");
		printMap(map, 1, showTypes, out, depth);
	}

	public static void printMap(Map<?, ?> map, int indent, boolean showTypes, PrintStream out, int depth) {
		String ind = "";
		if (indent > 0){
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < indent; i++)
				sb.append("\t");
			ind = sb.toString();
		}
		
		// Once depth is used up a map is printed with its plain toString; a null map is handled below.
		if (depth < 1 && map != null){
			if (showTypes){
				out.print(ind);
				out.print("\t\t");
				out.println(map.getClass());
				out.print("\t\t");
			}
			out.println(map);
			return;
		}
		
		if (map == null){
			out.print(ind);
			out.println(map);
			return;
		}
		out.println(ind + "{");
		for(Entry<?,?> entry : map.entrySet()){
			out.print(ind);
			out.print(entry.getKey());
			out.print("=");
			Object o = entry.getValue();
			if (o instanceof Map){
				//bit of formatng, as key is printed also
				out.println("{");
				if (showTypes) {
					out.print(ind);
					out.print("\t\t");
					out.println(o.getClass());
				}
				printMap((Map<?, ?>)o, indent +1, showTypes, out, depth -1);
				out.print(ind);
				out.println("}");
			}else if (o instanceof Iterable){
				if (showTypes) {
					out.print(ind);
					out.print("\t\t");
					out.println(o.getClass());
				}
				printIterable((Iterable<?>) o, indent +1, showTypes, out, depth -1);
			}else if (o instanceof Object[]) {
				if (showTypes) {
					out.print(ind);
					out.print("\t\t");
					out.println(o.getClass());
				}
				Object[] oa = ((Object[])o);
				for(int i=0; i< oa.length; i++){
					out.print(ind);
					out.print(i);
					out.print("- ");
					// A nested map inside an array is printed after ":" on the same line, with
					// depth decreased by one.
					if (oa[i] instanceof Map){
						out.print(":");
						printMap((Map<?, ?>) oa[i], indent + 1, showTypes, out, depth -1);
					}else 
						out.println(oa[i]);
				}
			}else{
				if (showTypes && o != null){
					// With showTypes, a scalar value is printed without the indent and followed by
					// its class.
					out.print(o);
					out.print("\t\t");
					out.println(o.getClass());
				}else{
					out.print(ind);
					out.println(o);
				}
			}
		}
		out.print(ind);
		out.println("}");
	}
	
	public static void printIterable(Iterable<?> iterable, int indent, boolean showTypes, PrintStream out, int depth) {
		String ind = "";
		if (indent > 0){
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < indent; i++)
				sb.append("\t");
			ind = sb.toString();
		}
		
		if (iterable == null){
			out.print(ind);
			out.println(iterable);
			return;
		}
		if (depth < 1){
			if (showTypes){
				out.print(ind);
				out.print("\t\t");
				out.println(iterable.getClass());
				out.print("\t\t");
			}
			out.println(iterable);
			return;
		}
		out.print(ind);
		out.println("[");
		for(Object o : iterable){
			if (o instanceof Map){
				printMap((Map<?, ?>) o, indent + 1, showTypes, out, depth -1);
			}else if (o instanceof Iterable){
				if (showTypes) {
					out.print(ind);
					out.print("\t\t");
					out.println(o.getClass());
				}
				printIterable((Iterable<?>) o, indent + 1, showTypes, out, depth -1);
			}else if (showTypes && o != null){
				out.print(ind);
				out.print(o);
				out.print("\t\t");
				out.println(o.getClass());
			}else{
				out.print(ind);
				out.println(o);
			}
		}
		out.print(ind);
		out.println("]");
	}

}
