/*
 * These tests run the real ontology sketch through Processing in a temporary sketch folder and
 * check its node and link arrays, selection, flags and pixels after simulated input. A test can
 * seed the folder with data/save.csv before launch. start launches the sketch and waits for
 * frames. The input helpers post an event and then wait two frames, so the animation thread has
 * handled it before the test asserts. The sketch field is shared by all helpers and disposed after
 * each test. For file dialogs, the test waits for the dialog by title and then calls the sketch's
 * save or load method itself.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.FileDialog;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import processing.core.PApplet;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

/**
 * Each test starts the real sketch in a window of its own, with a fresh sketch folder, and gives it
 * input the way Processing does: events posted to the sketch and dispatched on its animation thread.
 */
public class ontologyTest {
	/**
	 * As the tests read back, the blank middle row loads as a deleted node at index 1. The last
	 * fields link A to C (index 2) and C back to A.
	 */
	static final String GRAPH = "A,100,100,2\n\nC,300,300,0\n\n";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	ontology sketch;

	/**
	 * A null argument writes no file, so the sketch starts blank. Otherwise the text lands in
	 * data/save.csv under the temporary root before launch, so the sketch reads it during startup.
	 */
	void start(String saved) throws Exception {
		if (saved != null) {
			Files.writeString(new File(folder.newFolder("data"), "save.csv").toPath(), saved);
		}
		sketch = new ontology();
		// The sketch path is the temporary root, so the sketch's data folder is the one written
		// above.
		PApplet.runSketch(new String[] { "--sketch-path=" + folder.getRoot(), "ontology" }, sketch);
		// Three frames give setup and the first draws time to finish before any input is posted.
		frames(3);
	}

	@After
	public void stop() {
		// This stays null if start failed before the sketch was created, for example while writing
		// the save file.
		if (sketch != null) {
			sketch.getSurface().setVisible(false);
			sketch.dispose();
		}
	}

	/**
	 * This waits until frameCount has advanced by n from now, polling every 5 ms. One 20-second
	 * deadline covers the whole wait, so a hung sketch fails the test instead of blocking it.
	 */
	void frames(int n) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		int frame = sketch.frameCount + n;
		while (sketch.frameCount < frame) {
			assertTrue("the sketch stopped drawing", System.currentTimeMillis() < end);
			Thread.sleep(5);
		}
	}

	void mouse(int action, int x, int y) throws InterruptedException {
		// The event carries no native object and no modifiers, uses the left button and has a
		// count of 1. postEvent only queues it for the animation thread.
		sketch.postEvent(new MouseEvent(null, System.currentTimeMillis(), action, 0, x, y, PApplet.LEFT, 1));
		frames(2);
	}

	void click(int x, int y) throws InterruptedException {
		mouse(MouseEvent.PRESS, x, y);
		mouse(MouseEvent.RELEASE, x, y);
	}

	void drag(int x0, int y0, int x1, int y1) throws InterruptedException {
		mouse(MouseEvent.PRESS, x0, y0);
		mouse(MouseEvent.DRAG, x1, y1);
		mouse(MouseEvent.RELEASE, x1, y1);
	}

	void key(char key, int keyCode) throws InterruptedException {
		// Only presses are posted, and the sketch's key handling is expected to react to them
		// alone.
		sketch.postEvent(new KeyEvent(null, System.currentTimeMillis(), KeyEvent.PRESS, 0, key, keyCode));
		frames(2);
	}

	void type(String text) throws InterruptedException {
		for (char c : text.toCharArray()) {
			// For letters, the upper-case character equals the AWT key code, so 'q' is sent with
			// code 'Q'.
			key(c, Character.toUpperCase(c));
		}
	}

	/** Waits for the file dialog that a button opens; the test then answers it as the dialog would. */
	void dialog(String title) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// This polls every open window every 20 ms until a visible FileDialog has exactly this
			// title, failing after 20 s.
			for (Window w : Window.getWindows()) {
				if (w instanceof FileDialog && w.isVisible() && title.equals(((FileDialog) w).getTitle())) {
					return;
				}
			}
			assertTrue("no dialog " + title, System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	boolean linked(int parent, int target) {
		for (int i = 0; i < sketch.linkCount; ++i) {
			// Inactive links stay in the array, as sameLinkAgainRemovesIt shows: removing a link
			// leaves linkCount at 1. So only active ones count.
			if (sketch.links[i].parentNode == parent && sketch.links[i].targetNode == target && sketch.links[i].active) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void startLoadsSavedGraph() throws Exception {
		start("A,100,120,1\nB,300,100\n\n");
		assertEquals(2, sketch.nodeCount);
		assertEquals("A", sketch.nodes[0].title);
		assertEquals(120, sketch.nodes[0].y);
		assertTrue(linked(0, 1));
	}

	@Test
	public void startWithoutSaveFileIsBlank() throws Exception {
		start(null);
		assertEquals(0, sketch.nodeCount);
		assertEquals(0, sketch.linkCount);
	}

	@Test
	public void addNodeAddsSelectedEmptyNode() throws Exception {
		start(null);
		// The button at (80, 20) adds a node.
		click(80, 20);
		assertEquals(1, sketch.nodeCount);
		assertEquals(0, sketch.i_selectedNode);
		assertEquals("", sketch.nodes[0].title);
		assertTrue(sketch.nodes[0].x >= 50 && sketch.nodes[0].x <= 750);
		// ESC after typing restores the empty title that the node had when it was selected.
		type("q");
		key((char) PApplet.ESC, PApplet.ESC);
		assertEquals("", sketch.nodes[0].title);
	}

	@Test
	public void typingEditsTitleAndEscRestoresIt() throws Exception {
		start("A,300,300\n\n");
		click(300, 300);
		// Typing "bc" and then one backspace leaves "Ab". ENTER keeps that title and clears the
		// selection.
		type("bc");
		key((char) PApplet.BACKSPACE, PApplet.BACKSPACE);
		key((char) PApplet.ENTER, PApplet.ENTER);
		assertEquals("Ab", sketch.nodes[0].title);
		assertEquals(-1, sketch.i_selectedNode);
		click(300, 300);
		type("x");
		assertEquals("Abx", sketch.nodes[0].title);
		// ESC restores the title as it was at selection ("Ab"), not the title loaded at start
		// ("A").
		key((char) PApplet.ESC, PApplet.ESC);
		assertEquals("Ab", sketch.nodes[0].title);
		assertEquals(-1, sketch.i_selectedNode);
	}

	@Test
	public void pressSelectsAndDragMovesNode() throws Exception {
		start("A,300,300\n\n");
		mouse(MouseEvent.PRESS, 300, 300);
		assertEquals(0, sketch.i_selectedNode);
		mouse(MouseEvent.DRAG, 350, 320);
		mouse(MouseEvent.RELEASE, 350, 320);
		assertEquals(350, sketch.nodes[0].x);
		assertEquals(320, sketch.nodes[0].y);
		click(600, 500);
		assertEquals(-1, sketch.i_selectedNode);
	}

	@Test
	public void dragFromOutletOrInletLinksNodes() throws Exception {
		start("A,300,300\nB,500,300\n\n");
		// Both nodes sit at y 300, so y 275 is their top edge and 325 their bottom edge. Top of A
		// to bottom of B links A to B. Bottom of A to top of B links B to A.
		drag(300, 275, 500, 325);
		assertTrue(linked(0, 1));
		drag(300, 325, 500, 275);
		assertTrue(linked(1, 0));
	}

	@Test
	public void sameLinkAgainRemovesIt() throws Exception {
		start("A,300,300,1\nB,500,300\n\n");
		// A already links to B, so the same drag deactivates that link instead of adding a second
		// one.
		drag(300, 275, 500, 325);
		assertFalse(linked(0, 1));
		assertEquals(1, sketch.linkCount);
	}

	@Test
	public void hiddenButtonsTakeNoPress() throws Exception {
		start("A,115,104\nB,400,300\n\n");
		// The menu is closed, so this press at A's top edge must start a link and leave darkMode
		// unchanged.
		drag(115, 78, 400, 325);
		assertTrue(sketch.darkMode);
		assertTrue(linked(0, 1));
	}

	@Test
	public void deletedNodeTakesNoPressOrLink() throws Exception {
		start("A,300,300\nB,600,300\n\n");
		click(300, 300);
		key((char) PApplet.DELETE, PApplet.DELETE);
		click(300, 300);
		assertEquals(-1, sketch.i_selectedNode);
		// The drag ends where the deleted node A was, so no link may be created.
		drag(600, 275, 300, 325);
		assertEquals(0, sketch.linkCount);
	}

	@Test
	public void deleteButtonAndKeyRemoveNodeAndLinks() throws Exception {
		start("A,300,300,1\nB,500,300\n\n");
		click(300, 300);
		// With node 0 selected, the button at (170, 20) deletes it and drops its link.
		click(170, 20);
		assertTrue(sketch.nodes[0].deleted);
		assertFalse(linked(0, 1));
		click(500, 300);
		key((char) PApplet.DELETE, PApplet.DELETE);
		assertTrue(sketch.nodes[1].deleted);
	}

	@Test
	public void menuShowsAndHidesButtons() throws Exception {
		start(null);
		click(20, 20);
		assertTrue(sketch.menuOpen);
		click(20, 20);
		assertFalse(sketch.menuOpen);
	}

	@Test
	public void darkBrightModeSwapsBackground() throws Exception {
		start(null);
		assertEquals(0xFF000000, sketch.get(700, 500));
		click(20, 20);
		// After the menu opens, (20, 60) toggles between dark and bright mode.
		click(20, 60);
		assertFalse(sketch.darkMode);
		assertEquals(0xFFFFFFFF, sketch.get(700, 500));
	}

	@Test
	public void saveWritesGraphAndCopy() throws Exception {
		start(GRAPH);
		click(80, 20);
		// The new node gets index 3, after A, the blank row and C. Its comma is written quoted in
		// the expected CSV.
		type("d,e");
		key((char) PApplet.ENTER, PApplet.ENTER);
		// This drags from the new node's top edge to A's bottom edge at (100, 125), linking node 3
		// to node 0. That link is saved as the trailing 0.
		drag(sketch.nodes[3].x, sketch.nodes[3].y - 25, 100, 125);
		click(20, 20);
		// The button at (20, 100) writes data/save.csv and then opens the save dialog.
		click(20, 100);
		String expected = "A,100,100,2\n\nC,300,300,0\n\"d,e\"," + sketch.nodes[3].x + "," + sketch.nodes[3].y + ",0\n\n";
		assertEquals(expected, Files.readString(folder.getRoot().toPath().resolve("data/save.csv")));
		dialog("Where to save .csv file to?");
		File copy = new File(folder.getRoot(), "copy.csv");
		sketch.saveCSVFile(copy);
		assertEquals(expected, Files.readString(copy.toPath()));
		// Reading the copy back parses the quoted title, comma included, and restores the link.
		sketch.loadCSVFile(copy);
		assertEquals("d,e", sketch.nodes[3].title);
		assertTrue(linked(3, 0));
	}

	@Test
	public void openReplacesGraph() throws Exception {
		start("X,400,400\n\n");
		click(20, 20);
		// The button at (20, 140) opens the dialog for loading a file.
		click(20, 140);
		dialog("Select csv File");
		File file = folder.newFile("graph.csv");
		Files.writeString(file.toPath(), GRAPH);
		sketch.loadCSVFile(file);
		assertEquals(3, sketch.nodeCount);
		assertEquals("A", sketch.nodes[0].title);
		// The blank row in GRAPH becomes a deleted node, replacing X.
		assertTrue(sketch.nodes[1].deleted);
		assertTrue(linked(0, 2));
		assertTrue(linked(2, 0));
	}

	@Test
	public void exportImageLeavesOutButtons() throws Exception {
		start("A,300,300\n\n");
		click(20, 20);
		// The button at (20, 180) opens the dialog for exporting an image.
		click(20, 180);
		dialog("Where to export .png image file to?");
		File png = new File(folder.getRoot(), "graph.png");
		sketch.savePNGFile(png);
		frames(3);
		java.awt.image.BufferedImage image = ImageIO.read(png);
		// The menu button's spot shows only background, while a point inside the node shows its
		// fill.
		assertEquals(0xFF000000, image.getRGB(20, 20));
		assertEquals(0xFF323232, image.getRGB(300, 290));
	}

	@Test
	public void emptyWorkspaceRemovesEverything() throws Exception {
		start(GRAPH);
		click(20, 20);
		// The button at (20, 220) empties the workspace.
		click(20, 220);
		assertEquals(0, sketch.nodeCount);
		assertEquals(0, sketch.linkCount);
	}

	@Test
	public void wheelZoomsTextAndNodes() throws Exception {
		start("Hello,300,300\n\n");
		// This is the text's own width, found by taking the node width minus padding on both
		// sides.
		int textWidth = sketch.nodes[0].w - 2 * sketch.padding;
		int h = sketch.nodes[0].h;
		for (int i = 0; i < 3; ++i) {
			// Three wheel steps with count -1 take textSize from 20 to 23. The node grows and its
			// text widens by more than half.
			sketch.postEvent(new MouseEvent(null, 0, MouseEvent.WHEEL, 0, 300, 300, 0, -1));
		}
		frames(2);
		assertEquals(23, sketch.textSize);
		assertTrue(sketch.nodes[0].h > h);
		assertTrue(sketch.nodes[0].w - 2 * sketch.padding > textWidth * 1.5);
		// mouse sends a wheel event with count 1, and that single event brings textSize from 23
		// back to 20.
		mouse(MouseEvent.WHEEL, 300, 300);
		assertEquals(20, sketch.textSize);
	}
}
