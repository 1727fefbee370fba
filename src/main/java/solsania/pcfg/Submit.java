/*
 * Submits parser results for a numbered homework to a grading server, one part at a time. The user
 * picks a part or all parts, then gives a login and password on standard input. For each part the
 * code first fetches a challenge over HTTP; the challenge supplies the email, state and sentence
 * data that the later steps use. It then hashes the challenge with the password, runs the PCFG
 * parser to get a perplexity, reads the grammar files, and posts everything base64- and
 * URL-encoded. The static grammarFiles array must be set by main before any instance does this
 * work.
 */
package solsania.pcfg;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.codec.binary.Base64;

// stencil code for submitting to coursera

public class Submit {

	/**
	 * Read by sources, output and promptPart, so it must be assigned before submit runs.
	 */
	private static String[] grammarFiles;

	/**
	 * The one reader of standard input, so that lines it buffers for one prompt stay for the next.
	 */
	private final BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
	
	/**
	 * Submit dispatcher
	 * 
	 * @param partArg
	 *            Integer part to submit
	 */
	public void submit(Integer partArg) {
		System.out
				.println(String
						.format("==\n== [nlp] Submitting Solutions | Programming Exercise %s\n==",
								homework_id()));

		// promptPart gives -1 for unreadable or out-of-range input, and isValidPartId rejects -1.
		Integer partId = promptPart();
		List<String> parts = validParts();
		if (!this.isValidPartId(partId)) {
			System.err.println("!! Invalid homework part selected.");
			// With two parts this prints 3, the extra choice that means all parts.
			System.err.println(String.format("!! Expected an integer from 1 to %d.",
					(parts.size()+1)));
			System.err.println("!! Submission Cancelled");
			return;
		}

		String[] loginAndPass = this.loginPrompt();
		String email = loginAndPass[0];
		String password = loginAndPass[1];
		// The email is null when reading standard input failed or hit end of input.
		if (email == null || email.equals("")) {
			System.out.println("!! Submission Cancelled");
			return;
		}
		System.out.print("\n== Connecting to coursera ... ");
		List<Integer> partIds = new ArrayList<Integer>();
		// With two parts, choice 3 expands to ids 1 and 2; choice 1 or 2 submits only that part.
		if (partId == (parts.size()+1)) { // do all
			for (int i = 1; i < (parts.size()+1); i++) {
				partIds.add(i);
			}
		}
		else { // single part submit
			partIds.add(partId);
		}
		for (Integer pid : partIds) {
			// A null challenge ends the whole method, so any remaining parts of an all-parts
			// submission are not sent.
			String[] challenge = getChallenge(email, pid);
			if (challenge == null) {
				return;
			}
			// The email returned by the server replaces the typed one for the response hash, the
			// submission and every later part.
			email = challenge[0];
			String ch = challenge[1];
			String state = challenge[2];
			String data = challenge[3];

			String chResp = challengeResponse(email, password, ch);

			// For part 2 with no server data this is null; base64encode then throws inside
			// submitSolution, which returns null and shows up below as NULL RESPONSE.
			String ssOutput = output(pid, data);
			String ssAux = source(pid);
			String ssErr = submitSolution(email, chResp, pid, ssOutput, ssAux, 
					state);
			if (ssErr == null) {
				ssErr = "NULL RESPONSE";
			}

			System.out.println(
					String.format("\n== [nlp] Submitted Homework %s - Part %d - %s",
					homework_id(), pid, parts.get(pid-1)));
		
			System.out.println("== " + ssErr.trim());
			
			// The trimmed first line of the server reply is compared with this exact text.
			if (ssErr.trim().equals("Exception: We could " 
					+ "not verify your username / password, please try again. " 
					+ "(Note that your password is case-sensitive.)")) {
				System.out.println("== The password is not your login, but a 10 character " + 
						"alphanumeric string displayed on the top of the Assignments page.");
			}
		}	
	}

	/**
	 * Homework and state information
	 */
	private String homework_id() {
		// Used in the banner and in the assignment part id sent to the server, for example "5-1".
		return "5";
	}
	
	/**
	 * Names of the homework parts that can be submitted
	 * 
	 * @return list of part names, in part id order
	 */
	private List<String> validParts() {
		// Part i has index i-1; the all-parts choice is numbered one past the last entry.
		List<String> parts = new ArrayList<String>();
		parts.add("Development Sentences");
		parts.add("Test Sentences");
		return parts;
	}
	
	/**
	 * Index i-1 holds the files for part i, and both parts get the same grammar file list; this
	 * list must be at least as long as validParts, or promptPart fails on get.
	 */
	private List<List<String>> sources() {
		List<List<String>> returnAll = new ArrayList<List<String>>();
		List<String> returnFile = Arrays.asList(grammarFiles);
		returnAll.add(returnFile);
		returnAll.add(returnFile);
		return returnAll;
	}
	
	private String challenge_url() {
		// The submit.server system property replaces the default base for both URLs, because
		// submit_url reads the same property.
		return System.getProperty("submit.server", "https://class.coursera.org") + "/nlp/assignment/challenge";
	}

	private String submit_url() {
		return System.getProperty("submit.server", "https://class.coursera.org") + "/nlp/assignment/submit";
	}
	
	private String writePerpToJSON(List<Double> perp) {
		// Joins the values with commas inside brackets, so (1.5, 2.0) gives [1.5,2.0] and an empty
		// list gives [].
		String ret = "[";
		for (int xIter = 0; xIter < perp.size(); xIter++) {
			ret += perp.get(xIter);
			if (xIter != perp.size() - 1) {
				ret += ",";
			}
		}
		ret += "]";
		return ret;
	}
	
	/**
	 * Runs the parser for the given part and formats the resulting perplexity.
	 * Part 1 parses the local file "dev.sen", part 2 parses the sentences sent
	 * by the server with standard output silenced.
	 * 
	 * @param partId
	 * @param data sentences received from the server
	 * @return output for the submission
	 */
	protected String output(int partId, String data) {
		System.out.println(String.format("== getting output for part: %d", partId));
		// For part 1 a missing payload is only reported, because part 1 parses the local file
		// instead.
		if (data == null) {
			System.out.println("== Error receiving data from server. Please try again.");
			// Part 1 goes on with dev.sen; part 2 has no sentences to parse.
			if (partId == 2) {
				return null;
			}
		}
		Grammar grammar = new Grammar(grammarFiles);
		PCFGParser parser = new PCFGParser(grammar);
		double perplexity = -1.0;
		
		try {
			if (partId == 1) {			
				System.out.println("== Running PCFG with your rules ...");
				// The path is relative to the working directory; if the file is missing,
				// FileReader throws an IOException, handled below.
				BufferedReader devSentences = new BufferedReader(new FileReader("dev.sen"));
				perplexity = parser.parseFile(devSentences);
				devSentences.close();
			}
			else if (partId==2) {
				System.out.println("== Running PCFG with your rules ...");
				PrintStream origStdOut = System.out;
				// Swaps in a stream that discards every byte, so parseFile's per-sentence log
				// lines are not shown.
				System.setOut(new PrintStream(new OutputStream() {
					@Override
					public void write(int b) throws IOException {
						//do nothing, trash
					}
				}));
				try {
					perplexity = parser.parseFile(new BufferedReader(new StringReader(data)));
				} finally {
					// The finally block puts the real standard output back even if parsing throws,
					// so later messages are visible again.
					System.setOut(origStdOut);
				}
			}
		}
		catch(IOException e) {
			System.out.println("[ERROR]\terror opening sentence file, exiting");
			// The whole process ends here with status 0, so no part after this one is submitted.
			System.exit(0);
		} finally {
			System.out.println("== Finished running PCFG with your rules");
		}
		
		String outString = "[";

		// The result takes the form "[1,5675321,150.0]" for part 1 with perplexity 150.0.
		outString += partId + "," + 5675321 + ",";
		// parseFile returns infinity when any parsed sentence has no START tree, since its log
		// probability of negative infinity makes the sum negative infinity; that case is sent as
		// 0.0. A part id other than 1 or 2 leaves the -1.0 default.
		if (perplexity == Double.POSITIVE_INFINITY) {
			outString += "0.0]";
		}
		else {
			outString += perplexity + "]";
		}
					
		return  outString;
	}
	
	private String source(int partId) {
		// Joins every line of each file with the line breaks dropped, adding eight pipe characters
		// after each complete file.
		StringBuffer sourceBytes = new StringBuffer();
		List<List<String>> srcFiles = sources();
		if (partId <= srcFiles.size()) {
			for (String srcFilename : srcFiles.get(partId-1)) {
				try {
					BufferedReader srcFile = 
							new BufferedReader(new FileReader(srcFilename));
					String line;
					while ((line = srcFile.readLine()) != null) {
						sourceBytes.append(line);
					}
					srcFile.close();
					sourceBytes.append("||||||||");
				} catch (IOException e) {
					System.err.println(String.format("!! Error reading file '%s': %s", 
							srcFilename, e.getMessage()));
					// On a read error it returns only the files gathered so far, without the
					// separator for the failed file.
					return sourceBytes.toString();
				}
			}
		}
		return sourceBytes.toString();
	}
	
	private boolean isValidPartId(int partId) {
		List<String> parts = validParts();
		// Accepts 1 through parts.size()+1; with two parts that is 1, 2 or 3.
		return (partId >= 1 && partId <= (parts.size()+1));
	}
	
	/**
	 * Prompt the user for which part(s) to submit. 
	 * 
	 * @return partId or -1 for invalid
	 */
	private int promptPart() {
		int ret = -1;
		System.out.println("== Select which part(s) to submit:");
		List<String> parts = validParts();
		List<List<String>> sources = sources();
		StringBuffer message = new StringBuffer();
		for (int i = 1; i < (parts.size()+1); i++) {
			
			message.append(String.format("==  %d) %s [", 
					i, parts.get(i-1)));
			for (String srcFile : sources.get(i-1)) {
				message.append(String.format(" %s ", srcFile));
			}
			message.append("]\n");
		}
		message.append(String.format("==  %d) All of the above \n==\nEnter your choice [1-%d]: ", (parts.size()+1), (parts.size()+1)));
		System.out.println(message.toString());

		try {
			String userEntered = in.readLine();
			// At end of input readLine returns null, and parseInt then throws
			// NumberFormatException; the catch below turns that into -1.
			ret = Integer.parseInt(userEntered);
			if (!this.isValidPartId(ret)) {
				ret = -1;
			}		
		} catch (Exception e) {
			System.err.println("!! Error reading partId from stdin: "
					+ e.getMessage());
			ret = -1;
		}
		return ret;
	}
	
	/**
	 * Sends the challenge request to get a challenge. Returns
	 * 
	 * [email, ch, state, auxData]
	 * 
	 * @param email
	 * @return
	 */
	private String[] getChallenge(String email, int partId) {
		System.out.println("\n== getting challenge ..." );
		String[] returnChallenge = new String[4];
		try {
			URL url = new URL(challenge_url());

			System.out.println("== about to open connection");
			URLConnection urlConn = url.openConnection();
			System.out.println("== opened connection");
			urlConn.setDoOutput(true);

			OutputStreamWriter writer = new OutputStreamWriter(urlConn
					.getOutputStream());

			writer.write("email_address=" + URLEncoder.encode(email, "UTF-8"));
			writer.write("&assignment_part_sid=" + String.format("%s-%s", homework_id(), partId));
			writer.write("&response_encoding=delim");

			writer.close();

			BufferedReader reader = new BufferedReader(new InputStreamReader(
					urlConn.getInputStream()));
			StringBuffer wholeInput = new StringBuffer();
			for (String line; (line = reader.readLine()) != null;) {
				// Each line gets a newline added back, so the last field ends with a newline.
				wholeInput.append(line + "\n");
			}
			String inputString = wholeInput.toString();
			reader.close();
			// The reply is split on the pipe character. The email, challenge, state and data are
			// taken from indices 2, 4, 6 and 8, so at least 8 pieces are required.
			String[] lineParts = inputString.split("\\|");
			if (lineParts.length < 8) {
				System.err.println("!! Error getting challenge from server.");
				for (String part : lineParts) {
					System.err.println(part);
				}
				return null;
			}

			// Parse it.
			returnChallenge[0] = lineParts[2];
			returnChallenge[1] = lineParts[4];
			returnChallenge[2] = lineParts[6];
			// The data field is kept only when there are exactly 9 pieces; otherwise it stays
			// null, and output treats null as a failed download.
			if (lineParts.length == 9) {
				returnChallenge[3] = lineParts[8];// may be null, if wasn't
													// supplied.

			} else {
				returnChallenge[3] = null;
			}
		} catch (Exception e) {
			System.err.println("Error getting challenge from server: "
					+ e.getMessage());
			return null;
		}
		System.out.println("== got challenge");
		return returnChallenge;
	}
	
	private String submitSolution(String emailAddress, String ch_resp,
			int partId, String output, String source_files, String state) {
		try {
			StringBuffer submissionStringBuffer = new StringBuffer();
			// The part id here is built with %d, giving the same "5-2" form as in the challenge
			// request.
			submissionStringBuffer.append("assignment_part_sid="
					+ URLEncoder.encode(String.format("%s-%d", homework_id(), partId), "UTF-8"));
			
			submissionStringBuffer.append("&email_address=" 
					+ URLEncoder.encode(emailAddress, "UTF-8"));
			
			submissionStringBuffer.append("&submission=" 
					+ URLEncoder.encode(base64encode(output), "UTF-8"));
			
			submissionStringBuffer.append("&submission_aux=" 
					+ URLEncoder.encode(base64encode(source_files), "UTF-8"));
			
			submissionStringBuffer.append("&challenge_response=" 
					+ URLEncoder.encode(ch_resp, "UTF-8"));
			
			submissionStringBuffer.append("&state=" 
					+ URLEncoder.encode(state, "UTF-8"));
			URL url = new URL(submit_url());
			URLConnection urlConn = url.openConnection();
			urlConn.setDoOutput(true);

			OutputStreamWriter writer = new OutputStreamWriter(urlConn
					.getOutputStream());
			String submission = submissionStringBuffer.toString();
			writer.write(submission);
			writer.close();
			// Get the response
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					urlConn.getInputStream()));
			// Only the first line of the server reply is returned; submit trims it and prints it.
			String returnString = reader.readLine();
			reader.close();
			return returnString;
		} catch (Exception e) {
			System.err.println("!! Error submitting solution: " + e.getMessage());
			return null;
		}
	}
	
	/**
	 * Both entries are read from the shared in reader, after promptPart has used it.
	 */
	private String[] loginPrompt() {
		String[] loginAndPass = new String[2];
		try {
			System.out.println("Login (Email address): ");
			String username = in.readLine();
			// Both entries are trimmed. If reading fails they stay null; a null email makes submit
			// cancel.
			username = (username == null) ? null : username.trim();
			loginAndPass[0] = username;
			System.out.println("Password: ");
			String password = in.readLine();
			password = (password == null) ? null : password.trim();
			loginAndPass[1] = password;
		} catch (IOException e) {
			System.err.println("!! Error prompting for login/password: " + e.getMessage());
		}
		return loginAndPass;
	}
	
	/**
	 * Helper methods
	 */
	private String challengeResponse(String email, String passwd, String challenge) {
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e) {
			System.err.println("No such hashing algorithm: " + e.getMessage());
		}
		try {
			md.update((challenge + passwd).getBytes("US-ASCII"));
			byte[] digest = md.digest();
			StringBuffer hexString = new StringBuffer();
			for (byte b : digest) {
				// Formatter treats a negative byte as unsigned here, so -1 becomes "ff" and every
				// byte yields exactly two characters.
				hexString.append(String.format("%02x", b));
			}
			return hexString.toString();
		} catch (Exception e) {
			System.err.println("Error generating challenge response: "
					+ e.getMessage());
		}
		return null;
	}
	
	/**
	 * Base64-encodes the bytes of the given string
	 */
	public String base64encode(String source) {
		Base64 base = new Base64();
		// getBytes uses the platform default charset, so non-ASCII text may encode differently
		// across machines.
		byte[] bytes = base.encode(source.getBytes());
		return new String(bytes);
	}
	
	public static void main(String[] args) {
		// At least one argument is required, and all of them are taken as grammar files.
		if ((args.length < 1) || args[0].equals("-h")) {
			System.err
					.println("usage:\tjava -jar pcfg.jar submit grammar_file1 [grammar_file2 [...]]");
			System.exit(0);
		}
		// Every argument is kept as a grammar file path; the part to submit is later read from
		// standard input.
		grammarFiles = args;
		Integer part = 0;

		new Submit().submit(part);
	}
}
