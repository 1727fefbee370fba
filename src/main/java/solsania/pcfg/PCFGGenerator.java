/*
 * Samples random sentences from a Grammar by expanding symbols top-down. Starting from START, each
 * symbol that has rules picks one with chance proportional to 2 raised to its lprob and expands
 * its children recursively, while a symbol without rules ends as a leaf. run reads the flags,
 * builds the Grammar from the remaining files and prints each sampled tree flattened, adding the
 * getPennString text when -t is given.
 */
package solsania.pcfg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * Generates sample sentences from PCFGs.
 */
public class PCFGGenerator {

    Grammar grammar;
    private final static boolean DEBUG = false;
    private final static String START = "START";

    public PCFGGenerator(Grammar grammar) {
        this.grammar = grammar;
    }

    /**
     * Roulette-wheel draw: the threshold rand * s is scaled by the total, so the weights need not
     * sum to 1. Example: weights 0.5, 0.25, 0.25 and rand 0.6 give threshold 0.6, and running
     * totals 0.5 then 0.75 pick index 1. The result is -1 only when no total reaches the
     * threshold, as with an empty list.
     */
    private int sample(List<Double> distribution) {
        double s = 0.0;
        for (int i = 0; i < distribution.size(); i++) {
            s += distribution.get(i);
        }

        double rand = (new Random()).nextDouble();
        double runningTotal = 0;
        for (int i = 0; i < distribution.size(); i++) {
            runningTotal += distribution.get(i);
            if (rand * s <= runningTotal) {
                return i;
            }
        }
        return -1;
    }

    private PCFGParser.ParseNode generateTree(String startSymbol) {
        // A symbol with no rules is a terminal and becomes a leaf whose rule has that symbol as
        // parent and an empty child list.
        if (!grammar.byParent.containsKey(startSymbol)) {
            return new PCFGParser.ParseNode(new Grammar.Rule(1, startSymbol, new ArrayList<String>()), Math.log(1), -1, 1, null, -1);
        } else {
            List<Grammar.Rule> expansions = grammar.byParent.get(startSymbol);
            List<Double> weights = new ArrayList<Double>();
            for (int i = 0; i < expansions.size(); i++) {
                // lprob is a base-2 logarithm
                weights.add(Math.pow(2, expansions.get(i).lprob));
            }
            Grammar.Rule sampledExpansion = expansions.get(sample(weights));
            PCFGParser.ParseNode node;
            List<PCFGParser.ParseNode> branches = new ArrayList<PCFGParser.ParseNode>();

            // Only children 0 and 1 are expanded, which relies on the grammar being binarized;
            // there is no depth limit, so recursion stops only when sampling reaches terminals.
            if (sampledExpansion.isUnary) {
                branches.add(generateTree(sampledExpansion.children.get(0)));
                node = new PCFGParser.ParseNode(sampledExpansion, 0, -1, -1, branches, -1);
            } else {
                branches.add(generateTree(sampledExpansion.children.get(0)));
                branches.add(generateTree(sampledExpansion.children.get(1)));
                node = new PCFGParser.ParseNode(sampledExpansion, 0, -1, -1, branches, -1);

            }
            return node;
        }
    }

    /**
     * Uses the same sampling as generateTree but returns only the leaf symbols in order; each call
     * builds a new list, so appending the right half to the left list changes no shared state.
     */
    private List<String> generate(String startSymbol) {
        if (!grammar.byParent.containsKey(startSymbol)) {
            List<String> result = new ArrayList<String>();
            result.add(startSymbol);
            return result;
        } else {
            List<Grammar.Rule> expansions = grammar.byParent.get(startSymbol);
            List<Double> weights = new ArrayList<Double>();
            for (int i = 0; i < expansions.size(); i++) {
                weights.add(Math.pow(2, expansions.get(i).lprob));
            }
            Grammar.Rule sampledExpansion = expansions.get(sample(weights));
            if (sampledExpansion.isUnary) {
                return generate(sampledExpansion.children.get(0));
            } else {
                List<String> leftChildren = generate(sampledExpansion.children.get(0));
                List<String> rightChildren = generate(sampledExpansion.children.get(1));
                leftChildren.addAll(rightChildren);
                return leftChildren;
            }
        }
    }

    public static void run(String[] args) {
        // argument parsing
        if (args.length < 1 || args[0].equals("-h")) {
            System.err.println("usage:\tjava -jar pcfg.jar generate [-t] [-n num_samples] grammar_file1 [grammar_file2 [...]]");
            System.err.println("\t-t : print trees");
            System.err.println("\t-n : set number of sentences to print (default is 20)");
            System.exit(0);
        }

        int samples = 20;
        boolean printTree = false;


        // Flags are recognized only in this order, -t first and then -n with its count; for
        // example "generate -t -n 5 g.txt" prints 5 sentences with trees, and every argument left
        // after the flags is a grammar file.
        if (args[0].equals("-t")) {
            printTree = true;
            args = Arrays.copyOfRange(args, 1, args.length);
        }

        if (args[0].equals("-n")) {
            samples = Integer.parseInt(args[1]);
            args = Arrays.copyOfRange(args, 2, args.length);
        }

        Grammar grammar = new Grammar(args);
        PCFGGenerator generator = new PCFGGenerator(grammar);

        for (int i = 0; i < samples; i++) {
            PCFGParser.ParseNode sample = generator.generateTree(grammar.START);

            System.out.println(PCFGParser.ParseNode.getFlatString(sample));
            if (printTree) {
                System.out.println("tree:\n" + PCFGParser.ParseNode.getPennString(sample, 0));
            }
        }
    }

}
