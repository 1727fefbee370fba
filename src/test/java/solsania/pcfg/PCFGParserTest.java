/*
 * Parses a three-word sentence with the chain grammar START to PP to NP and checks the layout from
 * getPennString: each nested constituent starts a new line indented three more spaces per level,
 * words stay on the line of their label, and every closing bracket comes after the last child.
 */
package solsania.pcfg;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class PCFGParserTest {

    @TempDir
    Path dir;

    @Test
    public void pennStringClosesEachBracketAfterItsLastChild() throws Exception {
        Path file = Files.write(dir.resolve("pp.gr"), Arrays.asList("1\tSTART\tPP", "1\tPP\twith NP", "1\tNP\tArthur !"));
        PCFGParser parser = new PCFGParser(new Grammar(new String[] {file.toString()}));
        PCFGParser.ParseNode tree = parser.getBestParse(Arrays.asList("with", "Arthur", "!"));
        assertEquals("(START\n   (PP with\n      (NP Arthur !)))", PCFGParser.ParseNode.getPennString(tree, 0));
    }

}
