/*
 * Exercises the XML merge command end to end. Each test writes small XML files into fresh source
 * and destination folders, then calls the merger's main through run or capture, with the two
 * folder paths first and the file names after. It then checks the printed output and the rewritten
 * destination files. children reduces a result file to name=text pairs of the root's element
 * children, so the indentation between them does not affect the comparisons.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Node;

class XMLMergerTest {
	@TempDir
	Path dir;
	/**
	 * Created anew before each test inside the JUnit temporary directory, so no test sees files
	 * another one wrote.
	 */
	Path source, dest;

	@BeforeEach
	void makeFolders() throws Exception {
		source = Files.createDirectory(dir.resolve("source"));
		dest = Files.createDirectory(dir.resolve("dest"));
	}

	@Test
	void matchingChildTakesSourceTextAndDestinationOnlyChildrenStay() throws Exception {
		Files.writeString(source.resolve("m.xml"), "<r>\n\t<a k=\"1\">new</a>\n</r>");
		Files.writeString(dest.resolve("m.xml"), "<r>\n\t<a k=\"1\">old</a>\n\t<a k=\"2\">other</a>\n\t<d>dd</d>\n</r>");
		run("m.xml");
		// Source a with k=1 and text new replaces the destination's old. a with k=2 and d exist
		// only in the destination and keep their places.
		assertEquals(List.of("a=new", "a=other", "d=dd"), children(dest.resolve("m.xml")));
	}

	@Test
	void newChildrenGoAfterTheirPrecedingSiblingAtTheFrontOrAtTheEnd() throws Exception {
		Files.writeString(source.resolve("after.xml"), "<r>\n\t<a>1</a>\n\t<b1>2</b1>\n\t<b2>3</b2>\n\t<z>4</z>\n\t<c>5</c>\n</r>");
		Files.writeString(dest.resolve("after.xml"), "<r>\n\t<a>1</a>\n\t<z>4</z>\n\t<y>9</y>\n</r>");
		Files.writeString(source.resolve("front.xml"), "<r>\n\t<n>0</n>\n\t<a>1</a>\n</r>");
		Files.writeString(dest.resolve("front.xml"), "<r>\n\t<a>1</a>\n</r>");
		// the destination's <a> holds more than the source's, so <m> finds no copy of it
		Files.writeString(source.resolve("end.xml"), "<r>\n\t<a>1</a>\n\t<m>2</m>\n</r>");
		Files.writeString(dest.resolve("end.xml"), "<r>\n\t<a><b>1</b></a>\n\t<y>9</y>\n</r>");
		run("after.xml", "front.xml", "end.xml");
		// b1 and b2 follow a, and c follows z, each being its preceding source sibling that the
		// destination already has. y exists only in the destination, so it stays after c.
		assertEquals(List.of("a=1", "b1=2", "b2=3", "z=4", "c=5", "y=9"), children(dest.resolve("after.xml")));
		// n has no preceding sibling in the source, so it goes to the front.
		assertEquals(List.of("n=0", "a=1"), children(dest.resolve("front.xml")));
		// m's preceding sibling a has no equal in the destination, so m is appended after y.
		assertEquals(List.of("a=1", "y=9", "m=2"), children(dest.resolve("end.xml")));
	}

	@Test
	void missingDestinationFileIsCopiedAndNonFileIsSkipped() throws Exception {
		Files.writeString(source.resolve("new.xml"), "<r><a>1</a></r>");
		String out = run("nosuch.xml", "new.xml");
		assertEquals("<r><a>1</a></r>", Files.readString(dest.resolve("new.xml")));
		assertFalse(Files.exists(dest.resolve("nosuch.xml")));
		// nosuch.xml has no source file, yet the run must skip it quietly and still print the
		// completion message.
		assertFalse(out.contains("Exception"), out);
		assertTrue(out.contains("XMLMerging Completed"), out);
	}

	@Test
	void fewerThanThreeArgumentsPrintUsageAndTouchNothing() throws Exception {
		Files.writeString(source.resolve("new.xml"), "<r/>");
		String out = capture(new String[] { source.toString(), dest.toString() });
		// Two arguments are one short of the minimum of three, so only usage text appears and the
		// destination stays empty.
		assertTrue(out.startsWith("Invalid number of Argument Usage"), out);
		assertTrue(out.contains("sourceFolder destFolder FiletoMerge1 FileToMerge2 ..."), out);
		try (var files = Files.list(dest)) {
			assertEquals(0, files.count());
		}
	}

	@Test
	void malformedFilePrintsExceptionLeavesDestinationAndNextFileIsMerged() throws Exception {
		Files.writeString(source.resolve("bad.xml"), "<r><a>1</a>");
		Files.writeString(dest.resolve("bad.xml"), "<r><a>0</a></r>\n");
		byte[] before = Files.readAllBytes(dest.resolve("bad.xml"));
		Files.writeString(source.resolve("good.xml"), "<r><a>1</a></r>");
		Files.writeString(dest.resolve("good.xml"), "<r><a>0</a></r>");
		String out = run("bad.xml", "good.xml");
		assertTrue(out.contains("Exception"), out);
		// A byte comparison proves the destination of a failed parse is not rewritten, not even
		// reformatted.
		assertArrayEquals(before, Files.readAllBytes(dest.resolve("bad.xml")));
		assertEquals(List.of("a=1"), children(dest.resolve("good.xml")));
	}

	private String run(String... files) throws Exception {
		String[] args = new String[files.length + 2];
		args[0] = source.toString();
		args[1] = dest.toString();
		// Places the file names after the two folder paths, the argument order main expects.
		System.arraycopy(files, 0, args, 2, files.length);
		return capture(args);
	}

	private static String capture(String[] args) {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Redirects standard output into memory. The finally block restores the original stream
		// even when main throws, so later tests print normally.
		System.setOut(new PrintStream(printed, true));
		try {
			XMLMerger.main(args);
		} finally {
			System.setOut(out);
		}
		return printed.toString();
	}

	// name=text of each element child of the root, in document order
	private static List<String> children(Path file) throws Exception {
		List<String> names = new ArrayList<>();
		Node child = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file.toFile())
				.getDocumentElement().getFirstChild();
		for (; child != null; child = child.getNextSibling()) {
			// Only element nodes count, so the whitespace text nodes are skipped. getTextContent
			// joins descendant text, so a holding b with 1 reads as a=1.
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				names.add(child.getNodeName() + "=" + child.getTextContent());
			}
		}
		return names;
	}
}
