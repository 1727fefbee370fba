/*
 * Loads a probabilistic context-free grammar from tab-separated text files and prepares it for
 * parsing and sampling. Each usable line becomes a Rule, and the constructor then runs three steps
 * in a fixed order. binarize splits rules with more than two children into chains of helper rules,
 * index files every rule under its parent and its children, and normalize rescales the
 * probabilities under each parent to sum to 1. The order matters because index must see the
 * rewritten and helper rules, and normalize walks byParent, which index fills. Probabilities are
 * kept as base-2 logarithms throughout.
 */
package solsania.pcfg;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Grammar {
    public static final boolean          DEBUG = false;
    /**
     * Root symbol; PCFGGenerator.run starts every sample from it.
     */
    public final          String         START = "START";
    /**
     * Filled by a static method during field initialization, so each Grammar instance builds its
     * own set.
     */
    public final          Set<String>    ALLOWED_WORDS = getAllowedWords();
    /**
     * Holds the rules read from the files plus the helper rules added by binarize; a line that
     * yields no children is never stored here.
     */
    public                List<Rule>     rules = new ArrayList<Rule>();
    /**
     * Unary rules keyed by their only child, so a lookup finds every parent that rewrites directly
     * to that symbol.
     */
    public                Map<String, List<Rule>> bySingleChild = new HashMap<String, List<Rule>>();
    /**
     * Binary rules keyed by their first child; byRightChild does the same for the second child,
     * and each binary rule is listed in both.
     */
    public                Map<String, List<Rule>> byLeftChild   = new HashMap<String, List<Rule>>();
    public                Map<String, List<Rule>> byRightChild  = new HashMap<String, List<Rule>>();
    /**
     * All rules keyed by parent, in their order in rules; normalize and the generator both read a
     * parent's alternatives from here.
     */
    public                Map<String, List<Rule>> byParent      = new HashMap<String, List<Rule>>();

    /**
     * One rewrite of parent into children, with lprob holding the base-2 log of its probability:
     * 0.5 is stored as -1 and 1.0 as 0.
     */
    public static class Rule {
        public double lprob;
        public String parent;
        public List<String> children;
        /**
         * Set once from the child count; binarize later replaces children only on rules that had
         * more than two, and those stay non-unary.
         */
        public boolean isUnary;

        public Rule(double prob, String parent, List<String> children) {
            // Dividing by ln 2 turns the natural log into a base-2 log; a probability of 0 gives
            // negative infinity.
            lprob = Math.log(prob) / Math.log(2);
            this.parent   = parent;
            this.children = children;
            this.isUnary  = this.children.size() == 1;
        }

        public Rule(String line) {
            try {
                // Fields are probability, parent and space-separated children, split on tabs; for
                // example the fields 0.5, S and "NP VP" give parent S with children [NP, VP].
                String fields[] = line.split("\t");
                // The value may be any positive weight such as a count, since normalize rescales
                // each parent's rules afterwards.
                lprob    = Math.log(Double.valueOf(fields[0])) / Math.log(2);
                parent   = fields[1];
                if (fields.length > 2) {
                    children = Arrays.asList(fields[2].split(" "));
                    isUnary  = children.size() == 1;
                } else {
                    // A line with only a probability and a parent yields no children, and the
                    // Grammar constructor drops such rules.
                    children = null;
                }
            } catch (Exception e) {
                System.err.println(
                        String.format("[WARNING]\t[Rule]\tunexpected exception: %s. " +
                                "Could not construct rule from line: %s", e, line));
            }
        }

        public String toString() {
            String rep = "[" + parent + "] -> ";
            if (children != null) {
                for (int i = 0; i < children.size(); i++) {
                    rep += "[" + children.get(i) + "] ";
                }
            }
            // Converts lprob back to a plain probability, so a rule S -> NP VP at lprob -1 prints
            // as "[S] -> [NP] [VP] : 0.5".
            return rep + ": " + Math.pow(2, lprob);
        }
    }

    public Grammar(String[] grammarFiles) {
        for (String filename : grammarFiles) {
            // Files are read in turn into the same rule list; a missing or unreadable file prints
            // a message and loading moves on to the next file, keeping any rules already read.
            try (BufferedReader reader = new BufferedReader(new FileReader(filename))) {
                while (reader.ready()) {
                    String line = reader.readLine();
                    // Only a # in the first character marks a comment; a line with # further along
                    // is parsed as a rule.
                    if (line.length() == 0 || line.charAt(0) == '#') {
                        // skip blank lines and comments
                    } else {
                        Rule rule = new Rule(line);
                        if (rule.children != null) {
                            rules.add(rule);
                        }
                    }
                }
            } catch (IOException e) {
                System.err.println("[Grammar]\terror reading from file: " + filename);
            }
        }

        // Order matters: index must see the helper rules and rewritten children, and normalize
        // iterates byParent, which is empty until index runs.
        binarize();
        index();
        normalize();
    }

    private void normalize() {
        // ensure probs sum to 1 under each parent
        for (String parent : byParent.keySet()) {
            // Sum of the plain probabilities of every rule with this parent; if all are 0 the sum
            // is 0 and the division below yields NaN.
            double countSum = 0;
            for (Rule rule : byParent.get(parent)) {
                countSum += Math.pow(2, rule.lprob);
            }
            for (Rule rule : byParent.get(parent)) {
                // Example: raw weights 3 and 1 under one parent sum to 4, giving 0.75 and 0.25,
                // stored as about -0.415 and -2.
                double normProb = Math.log(Math.pow(2, rule.lprob) / countSum) / Math.log(2);
                if (rule.lprob != normProb) {
                    rule.lprob = normProb;
                }
            }
        }
    }

    private void binarize() {
        // Rules that share their first two children share one helper rule.
        Set<String> helpers = new HashSet<String>();
        // Passes repeat until one creates no new helper rule; each pass shortens each rule it
        // rewrites by one child.
        while (true) {
            // create all the rules that need to exist
            List<Rule> newRules = new ArrayList<Rule>();
            for (Rule rule : rules) {
                if (rule.children != null && rule.children.size() > 2) {
                    String newParent = "@" + rule.children.get(0) + "-" + rule.children.get(1);
                    List<String> newChildren = new ArrayList<String>();
                    newChildren.add(newParent);
                    // subList is a view of the old child list, and nothing changes that list once
                    // rule.children is replaced below, so the helper keeps the first two symbols.
                    List<String> children = rule.children.subList(0, 2);
                    newChildren.addAll(rule.children.subList(2, rule.children.size()));
                    rule.children = newChildren;
                    // HashSet.add returns false for a name already seen, so a second rule with the
                    // same first two children reuses the existing helper instead of adding a
                    // duplicate.
                    if (helpers.add(newParent)) {
                        newRules.add(new Rule(1.0, newParent, children));
                    }
                }
            }
            if (newRules.size() == 0) {
                break;
            } else {
                // New rules are appended only after the pass, since adding to rules while the
                // for-each loop iterates over it would throw ConcurrentModificationException.
                rules.addAll(newRules);
            }
        }
    }

    /**
     * Each rule goes into byParent and, by its isUnary flag, either into bySingleChild or into
     * both byLeftChild and byRightChild; only children 0 and 1 are keyed, which relies on binarize
     * having shortened longer rules.
     */
    private void index() {
        for (Rule rule : rules) {
            if (rule.children == null) {
                continue;
            }

            if (!byParent.containsKey(rule.parent)) {
                byParent.put(rule.parent, new ArrayList<Rule>());
            }
            byParent.get(rule.parent).add(rule);

            String child = rule.children.get(0);
            if (rule.isUnary) {
                if (!bySingleChild.containsKey(child)) {
                    List<Rule> list = new ArrayList<Rule>();
                    list.add(rule);
                    bySingleChild.put(child, list);
                } else {
                    bySingleChild.get(child).add(rule);
                }
            } else {
                // binary rules
                if (!byLeftChild.containsKey(child)) {
                    List<Rule> list = new ArrayList<Rule>();
                    list.add(rule);
                    byLeftChild.put(child, list);
                } else {
                    byLeftChild.get(child).add(rule);
                }

                // The same Rule object sits in byParent, byLeftChild and byRightChild, so when
                // normalize later updates its lprob through byParent, the change shows through
                // every index.
                child = rule.children.get(1);
                if (!byRightChild.containsKey(child)) {
                    List<Rule> list = new ArrayList<Rule>();
                    list.add(rule);
                    byRightChild.put(child, list);
                } else {
                    byRightChild.get(child).add(rule);
                }
            }
        }
    }


    /**
     * @return every child symbol that never appears as the parent of a rule
     */
    public Set<String> getTerminals() {
        // Needs byParent, which the constructor fills; helper symbols from binarize are parents
        // and so are never returned, and a symbol used by many rules is added once.
        Set<String> terminals = new HashSet<String>();
        for (Rule r : rules) {
            for (String child : r.children) {
                if (!byParent.containsKey(child)) {
                    // if no rule has this child as a parent, it's a terminal
                    terminals.add(child);
                }
            }
        }
        return terminals;
    }

    public boolean isAllowed(String word) {
        // The lookup is exact and case-sensitive: "Arthur" is allowed but "arthur" is not.
        return ALLOWED_WORDS.contains(word);
    }

    /**
     * Entries are whole tokens, including punctuation marks and the possessive 's, so "Arthur's"
     * matches only when split into "Arthur" and "'s".
     */
    private static Set<String> getAllowedWords() {
        Set<String> allowed = new HashSet<String>();
        allowed.add("--");
        allowed.add(",");
        allowed.add(";");
        allowed.add(":");
        allowed.add("!");
        allowed.add("?");
        allowed.add(".");
        allowed.add("...");
        allowed.add("5,000");
        allowed.add("5.5");
        allowed.add("a");
        allowed.add("above");
        allowed.add("across");
        allowed.add("again");
        allowed.add("already");
        allowed.add("and");
        allowed.add("angolian");
        allowed.add("another");
        allowed.add("ants");
        allowed.add("any");
        allowed.add("are");
        allowed.add("areas");
        allowed.add("Arthur");
        allowed.add("at");
        allowed.add("be");
        allowed.add("because");
        allowed.add("Bedevere");
        allowed.add("been");
        allowed.add("being");
        allowed.add("below");
        allowed.add("bloodier");
        allowed.add("bloodiest");
        allowed.add("bloody");
        allowed.add("Britons");
        allowed.add("but");
        allowed.add("by");
        allowed.add("Camelot");
        allowed.add("can");
        allowed.add("carried");
        allowed.add("carries");
        allowed.add("carry");
        allowed.add("carrying");
        allowed.add("castle");
        allowed.add("chalice");
        allowed.add("coconut");
        allowed.add("coconuts");
        allowed.add("comparable");
        allowed.add("corner");
        allowed.add("could");
        allowed.add("cover");
        allowed.add("covered");
        allowed.add("covering");
        allowed.add("covers");
        allowed.add("currently");
        allowed.add("defeater");
        allowed.add("Dingo");
        allowed.add("do");
        allowed.add("does");
        allowed.add("drank");
        allowed.add("drink");
        allowed.add("drinking");
        allowed.add("drinks");
        allowed.add("drunk");
        allowed.add("each");
        allowed.add("eight");
        allowed.add("either");
        allowed.add("England");
        allowed.add("every");
        allowed.add("five");
        allowed.add("for");
        allowed.add("frequently");
        allowed.add("from");
        allowed.add("fruit");
        allowed.add("further");
        allowed.add("goes");
        allowed.add("Grail");
        allowed.add("grew");
        allowed.add("grow");
        allowed.add("growing");
        allowed.add("grown");
        allowed.add("grows");
        allowed.add("Guinevere");
        allowed.add("had");
        allowed.add("halves");
        allowed.add("hard");
        allowed.add("harder");
        allowed.add("hardest");
        allowed.add("has");
        allowed.add("have");
        allowed.add("having");
        allowed.add("he");
        allowed.add("her");
        allowed.add("him");
        allowed.add("his");
        allowed.add("Holy");
        allowed.add("home");
        allowed.add("horse");
        allowed.add("hot");
        allowed.add("hotter");
        allowed.add("hottest");
        allowed.add("how");
        allowed.add("husk");
        allowed.add("if");
        allowed.add("inches");
        allowed.add("indigenous");
        allowed.add("into");
        allowed.add("is");
        allowed.add("it");
        allowed.add("its");
        allowed.add("king");
        allowed.add("knew");
        allowed.add("know");
        allowed.add("knowing");
        allowed.add("known");
        allowed.add("knows");
        allowed.add("Lancelot");
        allowed.add("land");
        allowed.add("lucky");
        allowed.add("master");
        allowed.add("may");
        allowed.add("might");
        allowed.add("migrate");
        allowed.add("migrated");
        allowed.add("migrates");
        allowed.add("migrating");
        allowed.add("mountains");
        allowed.add("must");
        allowed.add("near");
        allowed.add("neither");
        allowed.add("nights");
        allowed.add("no");
        allowed.add("nor");
        allowed.add("not");
        allowed.add("of");
        allowed.add("on");
        allowed.add("one");
        allowed.add("or");
        allowed.add("ought");
        allowed.add("over");
        allowed.add("Patsy");
        allowed.add("Pendragon");
        allowed.add("plodding");
        allowed.add("pound");
        allowed.add("precisely");
        allowed.add("quest");
        allowed.add("ridden");
        allowed.add("ride");
        allowed.add("rides");
        allowed.add("riding");
        allowed.add("rode");
        allowed.add("Round");
        allowed.add("'s");
        allowed.add("sacred");
        allowed.add("Saxons");
        allowed.add("sensational");
        allowed.add("servant");
        allowed.add("shall");
        allowed.add("she");
        allowed.add("should");
        allowed.add("simple");
        allowed.add("simpler");
        allowed.add("simplest");
        allowed.add("Sir");
        allowed.add("sixty");
        allowed.add("snakes");
        allowed.add("snows");
        allowed.add("so");
        allowed.add("south");
        allowed.add("sovereign");
        allowed.add("speak");
        allowed.add("speaking");
        allowed.add("speaks");
        allowed.add("spoke");
        allowed.add("spoken");
        allowed.add("story");
        allowed.add("strangers");
        allowed.add("successfully");
        allowed.add("suggest");
        allowed.add("suggested");
        allowed.add("suggesting");
        allowed.add("suggests");
        allowed.add("sun");
        allowed.add("swallow");
        allowed.add("Table");
        allowed.add("temperate");
        allowed.add("that");
        allowed.add("the");
        allowed.add("their");
        allowed.add("them");
        allowed.add("there");
        allowed.add("they");
        allowed.add("this");
        allowed.add("through");
        allowed.add("tinier");
        allowed.add("tiniest");
        allowed.add("tiny");
        allowed.add("to");
        allowed.add("tropical");
        allowed.add("trustier");
        allowed.add("trustiest");
        allowed.add("trusty");
        allowed.add("unable");
        allowed.add("unfortunately");
        allowed.add("Uther");
        allowed.add("was");
        allowed.add("wearier");
        allowed.add("weariest");
        allowed.add("weary");
        allowed.add("weight");
        allowed.add("were");
        allowed.add("what");
        allowed.add("when");
        allowed.add("where");
        allowed.add("which");
        allowed.add("while");
        allowed.add("who");
        allowed.add("whose");
        allowed.add("why");
        allowed.add("will");
        allowed.add("winter");
        allowed.add("with");
        allowed.add("would");
        allowed.add("yellow");
        allowed.add("Zoot");
        return allowed;
    }

}
