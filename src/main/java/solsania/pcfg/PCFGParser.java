package solsania.pcfg;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import solsania.pcfg.Grammar.Rule;

/**
 * Stencil code for PCFG Parser
 * 
 */
public class PCFGParser {

	// define any class variables here
	private static final boolean DEBUG = false;
	/**
	 * Set only by run when "-t" is given; parseFile then prints each best tree in PENN format.
	 */
	private static boolean printTrees = false;
	
	private Grammar grammar;
	
	/**
	 * Indexed as chart[span - 1][start]. Each cell maps a symbol to the best-scoring node found
	 * for it over that range of words.
	 */
	private NodeMap[][] chart;
	
	/**
	 * Static class which defines an entry in the parse chart
	 */
	public static class ParseNode {
		public Grammar.Rule rule;
		/**
		 * Base-2 log probability. Terminals hold 0, which is probability 1.
		 */
		public double lprob;
		public int start;
		public int span;
		public List<ParseNode> children;
		public int split;
		
		/**
		 * Sets up node with params given
		 * @param rule Rule for this node
		 * @param lprob Log prob of this node w.r.t to rule
		 * @param span Span of this node (1 means terminal)
		 * @param start Word index into sentence for start node
		 * @param children Children for this node in order (terminal node should not have any)
		 * @param split Split point for left child (if applicable)
		 */
		public ParseNode(Rule rule, double lprob, int start, int span,
				List<ParseNode> children, int split) {
			super();
			this.rule = rule;
			this.lprob = lprob;
			this.start = start;
			this.span = span;
			this.children = children;
			this.split = split;
		}

		/**
		 * get flat string
		 * @param node Root of the tree
		 * @return The leaf symbols separated by spaces, no structure
		 */
		public static String getFlatString(ParseNode node) {
			// Terminal nodes built by initChart have null children, so a null list and an empty
			// list are both treated as leaves.
			if (node.children == null) {
				return node.rule.parent;
			}
			int numChildren = node.children.size();
			if (numChildren == 0) {
				return node.rule.parent;
			} else if (numChildren == 1) {
				return getFlatString(node.children.get(0));
			} else if (numChildren == 2) {
				return getFlatString(node.children.get(0)) + " "
						+ getFlatString(node.children.get(1));
			} else {
				// Only unary and binary nodes are expected. Any other count is logged and yields
				// an empty string.
				System.err
						.println("[getFlatString]\tfound node with unexpected number of children: "
								+ numChildren);
			}
			return "";
		}

		/**
		 * Get the tree in PENN format
		 * @param node Root of the tree
		 * @param depth Indentation depth of the root
		 * @return The tree in PENN format
		 */
		public static String getPennString(ParseNode node, int depth) {
			
			// Each depth level adds three spaces of indentation.
			String ret = "";
			for (int i = 0; i < depth; i++) {
				ret += "   ";
			}
			// A unary node whose child is a terminal (empty rule children) prints on one line,
			// e.g. "(NN dog)". Otherwise the child goes on the next line, one level deeper.
			if (node.rule.isUnary) {
				ret += "(" + node.rule.parent;
				// special case for leaf parents
				if (node.children.get(0).rule.children.size() == 0) {
					ret +=" " + node.children.get(0).rule.parent + ")";
				} else {
					ret += "\n";
					ret += getPennString(node.children.get(0), depth+1);
					ret += ")";
				}
			} else {
				ret += "(" + node.rule.parent;
				// Binary children are tested for terminals by a null children list rather than by
				// empty rule children.
				if (node.children.get(0).children == null) {
					ret += " " + node.children.get(0).rule.parent;
				} else {
					ret += "\n";
					ret += getPennString(node.children.get(0), depth+1);
				}
				if (node.children.get(1).children == null) {
					ret += " " + node.children.get(1).rule.parent + ")";
				} else {
					ret += "\n";
					ret += getPennString(node.children.get(1), depth+1) + ")";
				}
			}
			return ret;
		}

	}

	/**
	 * Helper class which maps a string to a parse node
	 */
	private static class NodeMap extends HashMap<String, ParseNode> {
		public static final long serialVersionUID = 1177L;

		public NodeMap() {
			super();
		}
	}

	/**
	 * Sets up PCFG for parsing
	 * @param grammar the Grammar initialized with the grammar rules
	 */
	public PCFGParser(Grammar grammar) {
		this.grammar = grammar;
	}

	/**
	 * Initialize the chart
	 * @param words Sentence split into a list
	 */
	private void initChart(List<String> words) {
		// Row span-1 holds len+1-span cells, one per start position. For 4 words the rows have 4,
		// 3, 2 and 1 cells, and chart[3][0] covers the whole sentence.
		int len = words.size();
		chart = new NodeMap[len][];
		for (int span = len; span >= 1; span--) {
			NodeMap[] arr = new NodeMap[len + 1 - span];
			for (int start = 0; start < len + 1 - span; start++) {
				arr[start] = new NodeMap();
			}
			// chart is indexed by span length, so single words are at chart[0]
			chart[span - 1] = arr;
		}
		// initialize terminals to prob 1
		for (int xTerm = 0; xTerm < len; xTerm++) {
			// Each word is stored under its own string as a terminal with log prob log2(1) = 0, so
			// rule scores alone make up the parse score.
			chart[0][xTerm].put( 
					words.get(xTerm), 
					new ParseNode(
							new Grammar.Rule(1.0, words.get(xTerm), new ArrayList<String>()), 
							Math.log(1.0)/Math.log(2.0), 
							xTerm, 
							1, 
							null, 
							-1));
		}
	}

	/**
	 * pretty print current state of the chart
	 */
	private void printChart() {
		System.out.println("[printChart]\tchart:");
		for (int l = 0; l < chart.length; l++) {
			for (int s = 0; s < chart[l].length; s++) {
				String chartNodeString = "";
				for (String symbol: chart[l][s].keySet()) {
					// edit this to see full structure of parse nodes
					chartNodeString += String.format("%s (%1.2f), ", symbol, chart[l][s].get(symbol).lprob);
				}
				System.out.println(String.format("chart[%s][%s]:\t%s", l, s, chartNodeString));
			}
			System.out.println();
		}
	}
	
	/**
	 * Core parsing method
	 * @param words Sentence split into a list
	 */
	private void parse(List<String> words) {
		// chart.length equals the sentence length set by initChart, so initChart must run first.
		int len = chart.length;
		// Spans go from short to long because binary rules read only cells of shorter spans, and
		// those must be complete by then. Span 1 has no splits and only takes unary rules over the
		// terminals. In each cell, binary rules for all splits come before unaries, so unaries can
		// build on them. Unaries repeat until a pass changes nothing. This ends as long as no
		// unary cycle has a positive total log prob, since a node is replaced only on a strict
		// gain.
		for (int l = 1; l <= len; l++) {
			// for each span length (number of terminals)
			for (int s = 0; s < len-l + 1; s++) {
				//for each possible starting terminal
				for (int p = 1; p < l; p++) {
					// for all possible splits: [0, p), [p, l)
					// apply binary rules
					applyBinaryRules(l, s, p);
				}
				// now that we've found all possible children splits at this level (p values), 
				// combine them to create parent productions
				// apply unary rules
				while (applyUnaryRules(l, s));
			} // for starting terminal s
		} // for span length l
	}
	
	/**
	 * Apply unary rules at this level in the chart
	 * @param span Span length we're analyzing
	 * @param start Starting index for span (start: start , end: start + span - 1)
	 * @return True iff a new unary child was found, false otherwise
	 */
	private boolean applyUnaryRules(int span, int start) {
		boolean newFound = false;
		NodeMap nodeMap = chart[span - 1][start];
		// find any unary rules that we can use
		List<Rule> potUnaryRules = new ArrayList<Rule>();
		// Candidates are collected before any put, because adding keys to nodeMap while iterating
		// its key set would throw ConcurrentModificationException. Parents added below are only
		// considered on the next call.
		for (String child: nodeMap.keySet()) {
			if (grammar.bySingleChild.containsKey(child)) {
				potUnaryRules.addAll(grammar.bySingleChild.get(child));
			}
		}
		for (Rule unaryRule: potUnaryRules) {
			String unaryChild = unaryRule.children.get(0);
			// This node may already have been replaced earlier in this pass, in which case its
			// better score is used.
			ParseNode childNode = nodeMap.get(unaryChild);
			double childLprob = childNode.lprob;
			// Log probs add where probabilities multiply, e.g. -1 + -2 = -3, which is 0.5 * 0.25 =
			// 0.125.
			double newLprob = unaryRule.lprob + childLprob;
			// Only the best derivation per symbol per cell is kept. On a tie the earlier node
			// stays.
			if (!nodeMap.containsKey(unaryRule.parent) || newLprob > nodeMap.get(unaryRule.parent).lprob ) {
				//parent didn't exist or this is a better way to produce it
				List<ParseNode> newChildren = new ArrayList<ParseNode>();
				newChildren.add(childNode);
				ParseNode newParent = new ParseNode(unaryRule, newLprob, start, span, newChildren, -1);
				nodeMap.put(unaryRule.parent, newParent);
				newFound = true;
			}
		}
		return newFound;
	}
	
	/**
	 * Given a span length, span start, and a split depth into its children, apply binary rules
	 * @param span Span length we're analyzing
	 * @param start Starting index for span (start: start, end: start + span -1)
	 * @param split Depth into span at which to split to left and right children spans
	 */
	private void applyBinaryRules(int span, int start, int split) {
		
		
		// The left child covers split words from start and the right child the rest; rightSpan
		// simplifies to span - split. For span 5, start 2, split 2, left is chart[1][2] (words
		// 2-3) and right is chart[2][4] (words 4-6).
		int rightStart = start + split;
		int rightSpan = (start + span - 1) - (start + split) + 1;
		NodeMap leftChildren = chart[split - 1][start];
		NodeMap rightChildren = chart[rightSpan - 1][rightStart];
		
		// find potential critical binary rules
		List<Rule> leftPotRules = new ArrayList<Rule>();
		for (String leftSym: leftChildren.keySet()) {
			if (grammar.byLeftChild.containsKey(leftSym)) {
				leftPotRules.addAll(grammar.byLeftChild.get(leftSym));
			}
		}
		List<Rule> rightPotRules = new ArrayList<Rule>();
		for (String rightSym: rightChildren.keySet()) {
			if (grammar.byRightChild.containsKey(rightSym)) {
				rightPotRules.addAll(grammar.byRightChild.get(rightSym));
			}
		}
		// intersectPotRules is the same list object as leftPotRules, narrowed in place by
		// retainAll using Rule.equals. A rule survives only if it was reached through a symbol in
		// each cell.
		List<Rule> intersectPotRules = leftPotRules;
		intersectPotRules.retainAll(rightPotRules);
		
		// finalized the critical rules we can use, create new productions if applicable
		for (Rule binaryRule: intersectPotRules) {
			String leftChildName = binaryRule.children.get(0);
			String rightChildName = binaryRule.children.get(1);
			ParseNode leftChild = leftChildren.get(leftChildName);
			ParseNode rightChild = rightChildren.get(rightChildName);
			double leftLprob = leftChild.lprob;
			double rightLprob = rightChild.lprob;
			double newLprob = binaryRule.lprob + leftLprob + rightLprob;
			// Strict comparison: among splits and rules that tie on score, the first one found
			// stays.
			if (!chart[span - 1][start].containsKey(binaryRule.parent) || newLprob > chart[span - 1][start].get(binaryRule.parent).lprob) {
				List<ParseNode> newChildren = new ArrayList<ParseNode>();
				newChildren.add(leftChild);
				newChildren.add(rightChild);
				ParseNode newParent = new ParseNode(binaryRule, newLprob, start, span, newChildren, split);
				chart[span - 1][start].put(binaryRule.parent, newParent);
			}
		}
	}
	
	/**
	 * Find best parse for a sentence using the chart parse method
	 * @param words The sentence to parse
	 * @return The top scoring parse tree using symbol START, or null if none found
	 * 
	 */
	public ParseNode getBestParse(List<String> words) {
		initChart(words);
		parse(words);
		if (DEBUG) {
			printChart();
		}
		// The whole sentence is chart[len-1][0], and only nodes whose parent is START count.
		// Returns null if there are none; a START node at -Infinity is never chosen. An empty word
		// list gives index -1 here.
		Collection<ParseNode> startSyms = chart[words.size()-1][0].values();
		ParseNode bestNode = null;
		double highestProb = Double.NEGATIVE_INFINITY;
		for (ParseNode node: startSyms) {
			if (node.rule.parent.equals(grammar.START) && node.lprob > highestProb) {
				highestProb = node.lprob;
				bestNode = node;
			}
		}
		return bestNode;
		
	}

	/**
	 * Join a list of words back into a space separated String
	 */
	private static String join(List<String> words) {
		String ret = "";
		for (int i = 0; i < words.size(); i++) {
			ret += words.get(i);
			if (i != words.size() - 1) {
				ret += " ";
			}
		}
		return ret;
	}

	/**
	 * Parse an entire file of sentences. Sentences should be separated by a
	 * newline with one sentence per line after it has been preprocessed
	 * externally. Sentences containing words that are not allowed are skipped;
	 * a sentence that cannot be parsed into a tree rooted at "START" gets a
	 * log prob of negative infinity.
	 * 
	 * @param reader
	 *            Reader containing sentences to be parsed
	 * @return The perplexity over all parsed sentences
	 */
	public double parseFile(BufferedReader reader) {

		double perplexity = Double.POSITIVE_INFINITY;
		double fileLprob = 0.0;
		int numTerms = 0;
		String sentence;
		
		try {
			while ((sentence = reader.readLine()) != null) {
				// have sentence as a line in the file
				List<String> sentWords = Arrays.asList(sentence.split(" "));
				boolean validSentence = true;
				for (String term: sentWords) {
					// Every word is checked so that all invalid ones are reported. Any one of them
					// skips the sentence, and a skipped sentence adds nothing to the totals.
					if (!grammar.isAllowed(term)) {
						validSentence = false;
						System.err.println(String.format("[PCFGParser]\tfound invalid word: '%s' in sentence: %s", term, sentence));
					}
				}
				if (validSentence) {
					ParseNode bestParse = getBestParse(sentWords);
					// An unparseable sentence scores -Infinity, which makes fileLprob, and so the
					// perplexity, infinite.
					double lprob = Double.NEGATIVE_INFINITY;
					if (bestParse != null) {
						lprob = bestParse.lprob;
					}
					System.out.println(String.format("[PCFGParser]\tlog prob = %1.2f\tsentence : %s", lprob, join(sentWords)));
					if (printTrees && bestParse != null) {
						System.out.println("[PCFGParser]\tbest parse tree: \n" + ParseNode.getPennString(bestParse, 0));
					}
					fileLprob += lprob;
					numTerms +=  sentWords.size();
				}
			}
			
		} catch (IOException e) {
			System.err.println("[WARNING]\t[parseFile]\terror encountered while reading in sentence file");
		}
		// parsed entire file, calculate cross entropy and perplexity
		double crossEntropy = (-fileLprob) / numTerms;
		perplexity = Math.pow(2.0,crossEntropy);
		System.out.println(String.format("[PCFGParser]\tcross-entropy=%1.3f perplexity=%1.3e", crossEntropy, perplexity));
		return perplexity;
	}

	/**
	 * Run parse code
	 * @param args Command line arguments
	 */
	public static void run(String[] args) {
		if ((args.length < 2) || args[0].equals("-h")) {
			System.err
					.println("usage:\tjava -jar pcfg.jar parse [-t] sentence_file grammar_file1 [grammar_file2 [...]]");
			System.err.println("\t-t : print trees");
			System.exit(0);
		}
		String[] grammarFiles = null;
		String sentFile = null;
		// check if we want trees printed out
		if (args[0].equals("-t")) {
			printTrees  = true;
			sentFile = args[1];
			grammarFiles = Arrays.copyOfRange(args, 2, args.length);
		}
		else {
			grammarFiles = Arrays.copyOfRange(args, 1, args.length);
			sentFile = args[0];
		}
		Grammar grammar = new Grammar(grammarFiles);
		PCFGParser parser = new PCFGParser(grammar);
		try (BufferedReader reader = new BufferedReader(new FileReader(sentFile))) {
			parser.parseFile(reader);
		} catch (IOException e) {
			System.err
					.println("[WARNING]\t[PCFGParser]\terror encountered while reading file: "
							+ sentFile);
		}
	}

}
