package solsania.pcfg;

import java.util.HashSet;
import java.util.Set;

/**
 * 
 * Optional code to check words in grammar with allowed set
 * Prints out allowed words not found in grammar and words found
 * in the combined grammar which do not match allowed words
 *
 */
public class ValidateGrammar {

	Grammar grammar;
	private static final boolean DEBUG = false;
	private static final String START = "START";
	
	public static void run(String[] args) {
		if (args.length < 1 || args[0].equals("-h")) {
			System.out.println("usage:\tjava -jar pcfg.jar validate grammar_file1 [grammar_file2 [...]]");
			System.out.println("\nouput is formatted like diff where the first file is implicitly the list of allowed words");
			System.out.println("\t'<' denote allowed words not in grammar");
			System.out.println("\t'>' denote words in grammar which are not allowed");
			System.exit(0);
		}
		// All arguments are grammar files; the built-in allowed words stand for the first file of
		// the diff that the usage text describes.
		Grammar grammar = new Grammar(args);
		Set<String> foundWords = grammar.getTerminals();
		
		// These are copies, so removeAll changes only the local sets.
		Set<String> foundNotAllowed = new HashSet<String>(foundWords);
		foundNotAllowed.removeAll(grammar.ALLOWED_WORDS);
		
		// allowed not in rules
		Set<String> notCovered = new HashSet<String>(grammar.ALLOWED_WORDS);
		notCovered.removeAll(foundWords);
		for (String word: notCovered) {
			System.out.println("< " + word);
		}
		// "--" separates the two groups only when both have entries. Order within each group
		// follows HashSet iteration and is not sorted.
		if (notCovered.size() > 0 && foundNotAllowed.size() > 0) {
			// same stuff as diff
			System.out.println("--");
		}
		for (String word: foundNotAllowed) {
			System.out.println("> " + word);
		}
	}
	
}
