/*
 * Builds a Grammar from a temporary file and checks how its lines become rules: weights turn into
 * base-2 log probabilities normalised over all rules with the same parent, rules with three
 * children are split through a helper symbol that rules sharing their first two children reuse,
 * and comment, blank and bad-weight lines give no rule.
 */
package solsania.pcfg;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class GrammarTest {

    @TempDir
    Path dir;

    private Grammar grammar(String... lines) throws Exception {
        return new Grammar(new String[] {Files.write(dir.resolve("test.gr"), Arrays.asList(lines)).toString()});
    }

    @Test
    public void longRulesSharingTheirFirstChildrenShareOneHelper() throws Exception {
        // Weights 3 and 1 under S1 normalise to 0.75 and 0.25, and log2 of 0.25 is -2.
        Grammar grammar = grammar("3\tS1\tNP VP .", "1\tS1\tNP VP !");
        List<Grammar.Rule> helpers = grammar.byParent.get("@NP-VP");
        assertEquals(1, helpers.size());
        // The helper has only one rule, so its probability is 1 and its log is 0.
        assertEquals(0.0, helpers.get(0).lprob, 1e-9);
        assertEquals(Arrays.asList("NP", "VP"), helpers.get(0).children);
        List<Grammar.Rule> rules = grammar.byParent.get("S1");
        assertEquals(Math.log(0.75) / Math.log(2), rules.get(0).lprob, 1e-9);
        assertEquals(-2.0, rules.get(1).lprob, 1e-9);
        assertEquals(Arrays.asList("@NP-VP", "."), rules.get(0).children);
    }

    @Test
    public void ruleLineWithABadWeightIsDropped() throws Exception {
        // Only the last line gives a rule: the first is a comment, the second is blank and the
        // third has a weight that is not a number.
        Grammar grammar = grammar("# comment", "", "x\tN\tcastle", "1\tN\tcoconut");
        assertEquals(1, grammar.rules.size());
        assertEquals(Arrays.asList("coconut"), grammar.rules.get(0).children);
    }

}
