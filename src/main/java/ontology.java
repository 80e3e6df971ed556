/*
 * Runs a Processing sketch that edits a directed graph of titled nodes, each drawn with an outlet
 * circle above it and an inlet circle below it, joined by arrowed links from outlet to inlet.
 * Nodes sit in a fixed array at their id, and deleting one only flags it, so the node indices that
 * links store stay valid. saveCSV writes one line per slot, so on load a line's number is the
 * node's index again. Mouse handlers select, drag and link nodes, keys edit the selected title,
 * buttons dispatch through buttonFunctions by id, and the wheel rescales everything through
 * textSize and padding.
 */
import java.io.File;

import processing.core.PApplet;
import processing.core.PVector;
import processing.event.MouseEvent;

public class ontology extends PApplet {
	/**
	 * Fixed capacity. A deleted node keeps its slot, and slots are reused only after deleteAll
	 * sets nodeCount back to 0.
	 */
	Node[] nodes = new Node[1000];
	Link[] links = new Link[6000];
	int textSize = 14;
	boolean darkMode = true;

	public void setup() {
		surface.setResizable(true);
		// Set before initButtons, because each Button measures its label width at the current text
		// size.
		textSize(textSize);
		initButtons();
		try {
			// Restores the workspace that the Save button also writes to data/save.csv. If reading
			// it fails, the sketch starts empty.
			loadCSV(dataPath("save.csv"));
		} catch (Exception e) {
			println("No File found, starting blank");
		}
	}

	public void draw() {
		background(darkMode ? 0 : 255);

		// Links are drawn before nodes, so the node shapes cover the line ends.
		for (int i = 0; i < linkCount; ++i) {
			if (links[i].active) {
				links[i].update();
				links[i].display();
			}
		}

		for (int i = 0; i < nodeCount; ++i) {
			if (!nodes[i].deleted) {
				nodes[i].update();
				nodes[i].display();
			}
		}
		if (!exporting) {
			textSize(14);
			// Buttons use corner coordinates. Afterwards the mode goes back to CENTER, because
			// Node treats x,y as its centre in both hover and rect.
			rectMode(CORNER);
			textAlign(CORNER);
			buttons[0].display();
			if (i_selectedNode != -1) {
				buttons[1].display(); // Delete Button
			}
			if (menuOpen) {
				buttons[2].display(); // Light/Dark Button
				buttons[3].display(); // Save Button
				buttons[4].display(); // Open Button
				buttons[5].display(); // Export Image Button
				buttons[6].display(); // Empty Button
			}
			buttons[7].display(); // Menu Button
			rectMode(CENTER);
			textAlign(CENTER);
			textSize(textSize);
		} else {
			// While an export is pending, the buttons are skipped, so the saved frame holds only
			// the links and nodes.
			save(savePNGpath);
			exporting = false;
		}

		if (dragLink) {
			stroke(darkMode ? 255 : 0);
			strokeWeight(2);
			// dragOriginLet is -1 for an inlet and 1 for an outlet. The preview line follows the
			// mouse until mouseReleased.
			if (dragOriginLet == -1) {//Inlet dragged
				line(nodes[dragOriginId].inletCenter.x, nodes[dragOriginId].inletCenter.y, mouseX, mouseY);
			} else if (dragOriginLet == 1) {//Outlet dragged
				line(nodes[dragOriginId].outletCenter.x, nodes[dragOriginId].outletCenter.y, mouseX, mouseY);
			}
		}
	}

	/**
	 * Each pass through deleteSelectedNode flags the node and deactivates its links. Resetting
	 * both counts afterwards lets addNode overwrite the old slots from index 0.
	 */
	public void deleteAll() {
		for (int i = 0; i < nodeCount; ++i) {
			i_selectedNode = i;
			deleteSelectedNode();
		}
		nodeCount = 0;

		for (int i = 0; i < linkCount; ++i) {
			links[i].active = false;
		}
		linkCount = 0;
	}

	int buttonCount = 8;
	int i_buttonId;

	/**
	 * Construction order gives each button its id from i_buttonId, so buttons[i] has id i and runs
	 * case i of buttonFunctions.
	 */
	public void initButtons() {
		buttons[0] = new Button(72, 10, "Add Node");
		buttons[1] = new Button(164, 10, "Delete Node");
		buttons[2] = new Button(10, 50, "Dark/Bright Mode");
		buttons[3] = new Button(10, 90, "Save");
		buttons[4] = new Button(10, 130, "Open");
		buttons[5] = new Button(10, 170, "Export Image");
		buttons[6] = new Button(10, 210, "Empty Workspace");
		buttons[7] = new Button(10, 10, "Menu");
	}

	public void buttonFunctions(int functionID) {
		switch (functionID) {
		case 0:
			// Places the node at random, at least 50 px from the sides and between 30 px from the
			// top and 150 px from the bottom. It is then selected, and its empty title is kept as
			// savedTitle for ESC.
			addNode(parseInt(random(50, width - 50)), parseInt(random(30, height - 150)), "");
			i_selectedNode = nodeCount - 1;
			savedTitle = nodes[i_selectedNode].title;
			break;
		case 1:
			deleteSelectedNode();
			break;
		case 2:
			darkMode = !darkMode;
			break;
		case 3:
			// Always writes data/save.csv, which setup reloads, and then opens a dialog for a
			// second copy.
			saveCSV(dataPath("save.csv"));
			selectOutput("Where to save .csv file to?", "saveCSVFile");
			break;
		case 4:
			selectInput("Select csv File", "loadCSVFile");
			break;
		case 5:
			selectOutput("Where to export .png image file to?", "savePNGFile");
			break;
		case 6:
			deleteAll();
			break;
		case 7:
			menu();
			break;
		default: break;
		}
	}

	Button[] buttons = new Button[buttonCount];
	boolean menuOpen;

	class Button {
		int id;
		int x, y;
		int w, h;
		String label;

		public boolean hover() {
			return mouseX > x && mouseX < x + w && mouseY > y && mouseY < y + h;
		}

		public void click() {
			buttonFunctions(id);
		}

		Button(int x_, int y_, String label_) {
			id = i_buttonId;
			i_buttonId++;
			x = x_;
			y = y_;
			label = label_;
			// Leaves a 9 px margin on each side of the label. The height is fixed at 32.
			w = parseInt(textWidth(label)) + 9 + 9;
			h = 32;
		}

		public void display() {
			stroke(0);
			strokeWeight(1);
			fill(255, 127);
			rect(x, y, w, h, 4);
			fill(0);
			text(label, x + 9, y + h / 2 + 5);
		}
	}

	public void menu() {
		menuOpen = !menuOpen;
	}

	/**
	 * dragOriginLet is 0 and dragOriginId is -1 while no link is being dragged.
	 */
	int dragOriginLet = 0;
	int dragOriginId = -1;
	int nodeCount;

	/**
	 * Acts as a toggle. A parent/target pair that already exists flips its active flag instead of
	 * being added twice, so dropping the same link again hides it.
	 */
	public void Link(int parentNode, int targetNode) {
		int exists = -1;
		for (int i = 0; i < linkCount; ++i) {
			if (links[i].parentNode == parentNode && links[i].targetNode == targetNode) {
				exists = i;
				break;
			}
		}
		if (exists != -1) {
			links[exists].active = !links[exists].active;
		} else {
			links[linkCount] = new Link(parentNode, targetNode);
			linkCount++;
		}
	}

	class Link {
		int parentNode, targetNode;
		boolean active;
		PVector link = new PVector(0, 0);

		Link(int parentNode_, int targetNode_) {
			parentNode = parentNode_;
			targetNode = targetNode_;
			active = true;
		}

		public void update() {
			// Vector from the parent's outlet centre to the target's inlet centre. It is refreshed
			// each frame before display uses it.
			link.x = nodes[targetNode].inletCenter.x - nodes[parentNode].outletCenter.x;
			link.y = nodes[targetNode].inletCenter.y - nodes[parentNode].outletCenter.y;
		}

		public void display() {
			stroke(darkMode ? 255 : 0);
			strokeWeight(2);
			pushMatrix();
			translate(nodes[parentNode].outletCenter.x, nodes[parentNode].outletCenter.y);
			line(0, 0, link.x, link.y);
			// This translation is relative to the outlet, so the net origin is the midpoint. For
			// an outlet at (100,100) and an inlet at (200,100), it shifts by (50,0) to (150,100).
			translate(-nodes[parentNode].outletCenter.x + (nodes[parentNode].outletCenter.x + nodes[targetNode].inletCenter.x) / 2,
					-nodes[parentNode].outletCenter.y + (nodes[parentNode].outletCenter.y + nodes[targetNode].inletCenter.y) / 2);
			rotate(link.heading());
			fill(darkMode ? 0 : 255);
			// After rotating to the link's heading, the tip at (textSize,0) points toward the
			// target.
			triangle(0, textSize / 2, textSize, 0, 0, -textSize / 2);
			popMatrix();
		}
	}
	/**
	 * -1 means no node is selected. Otherwise it is a node index, compared with Node.id in
	 * display.
	 */
	int i_selectedNode = -1;
	/**
	 * Integer division: a textSize of 14 gives 14/3*2 = 8, and 17 gives 10.
	 */
	int padding = textSize / 3 * 2;
	/**
	 * Extra pixels of slack around the inlet and outlet hit areas.
	 */
	int letTolerance = 10;

	boolean exporting;
	
	public void addNode(int x, int y, String title) {
		nodes[nodeCount] = new Node(x, y, title);
		nodeCount++;
	}

	public void deselect() {
		i_selectedNode = -1;
	}

	public void deleteSelectedNode() {
		if (i_selectedNode != -1) {
			for (int i = 0; i < linkCount; ++i) {
				if (links[i].targetNode == i_selectedNode || links[i].parentNode == i_selectedNode) {
					links[i].active = false;
				}
			}
			// The node stays in the array, flagged, so other links and saved line numbers keep
			// their indices.
			nodes[i_selectedNode].deleted = true;
			i_selectedNode = -1;
		}
	}

	class Node {
		String title;
		/**
		 * Set to the node's array index at creation.
		 */
		int id;
		int inlets = 2;
		int outlets = 2;
		int x, y;
		int h = textSize + 2 * padding, w = textSize + 2 * padding;
		PVector dragMouseStartPoint;
		PVector outletCenter, inletCenter;
		boolean deleted, drag;

		public boolean hover() {
			if (mouseX > x - w / 2 && mouseX < x + w / 2 && mouseY > y - h / 2 && mouseY < y + h / 2) {
				return true;
			}
			return false;
		}

		public boolean hoverOutlet() {
			// With textSize 14 and padding 8, this accepts x within ±21 of the centre and y from
			// 36 to 15 pixels above it: the circle's upper half widened by letTolerance.
			// hoverInlet mirrors this below, from 15 to 36.
			if (mouseX > x - (textSize + padding) / 2 - letTolerance && mouseX < x + (textSize + padding) / 2 + letTolerance && mouseY > y - padding
					- textSize / 2 - (textSize + padding) / 2 - letTolerance && mouseY < y - padding - textSize / 2) {
				return true;
			}
			return false;
		}

		public boolean hoverInlet() {
			if (mouseX > x - (textSize + padding) / 2 - letTolerance && mouseX < x + (textSize + padding) / 2 + letTolerance && mouseY > y + padding
					+ textSize / 2 && mouseY < y + padding + textSize / 2 + (textSize + padding) / 2 + letTolerance) {
				return true;
			}
			return false;
		}

		
		Node(int x_, int y_, String title_) {
			dragMouseStartPoint = new PVector(0, 0);
			outletCenter = new PVector(0, 0);
			inletCenter = new PVector(0, 0);


			id = nodeCount;
			title = title_;
			x = x_;
			y = y_;
			setVectors();
			refreshSize();
		}

		public void setVectors() {
			outletCenter.x = x;
			// The ends sit 1.3 times further out than the drawn circles: with textSize 14, 15 ×
			// 1.3 = 19.5 px from the centre.
			outletCenter.y = y - (padding + textSize / 2) * 1.3f;
			inletCenter.x = x;
			inletCenter.y = y + (padding + textSize / 2) * 1.3f;
		}

		public void refreshSize() {
			w = parseInt(textWidth(title)) + 2 * padding;
			h = textSize + 2 * padding;
		}

		public void update() {
			if (drag) {
				// Moves the node by the mouse's motion since the last frame, then makes the
				// current position the new reference.
				x -= (dragMouseStartPoint.x - mouseX);
				dragMouseStartPoint.x = mouseX;
				y -= (dragMouseStartPoint.y - mouseY);
				dragMouseStartPoint.y = mouseY;
				setVectors();
			}
		}

		public void display() {
			if (i_selectedNode == id) {
				noStroke();
				fill(150, 100);
				rect(x, y, w + 20, h + 20, 4);
			}
			// Gray 255 with an alpha that is 0 in bright mode, so the circle outlines show only in
			// dark mode.
			stroke(255, darkMode ? 255 : 0);
			strokeWeight(1);
			fill(255, 0, 0); // Outlet
			ellipse(x, y - padding - textSize / 2, textSize + padding, textSize + padding);
			fill(0); // Inlet
			ellipse(x, y + padding + textSize / 2, textSize + padding, textSize + padding);
			stroke(127);
			strokeWeight(2);
			fill(50);
			rect(x, y, w, h, 4);
			fill(255);
			text(title, x, y + textSize / 3);
		}
	}
	String savePNGpath = dataPath("save.png");
	String savedTitle;

	public void savePNGFile(File selection) {
		// A cancelled dialog hands on null.
		if (selection == null) {
			return;
		}
		// Only records the path. The PNG is written by the next draw, which then clears exporting.
		savePNGpath = selection.getPath();
		exporting = true;
	}
	
	
	public void saveCSVFile(File selection) {
		if (selection == null) {
			return;
		}
		saveCSV(selection.getPath());
	}

	public void loadCSVFile(File selection) {
		if (selection == null) {
			return;
		}
		loadCSV(selection.getPath());
	}

	public void loadCSV(String path) {
		// The current graph is cleared first, and the loaded nodes refill the array from index 0.
		deleteAll();
		String[] loadString = loadStrings(path);
		// Stops one short of the end, skipping the trailing empty element that saveCSV's split
		// leaves.
		for (int i = 0; i < loadString.length - 1; ++i) {
			if (loadString[i].length() == 0) {
				// An empty line is a deleted node. A flagged placeholder far off screen keeps
				// later lines at their original indices.
				addNode(-1000, -1000, " ");
				i_selectedNode = nodeCount - 1;
				deleteSelectedNode();
			} else {
				String[] nodeData = splitCSVLine(loadString[i]);
				addNode(parseInt(nodeData[1]), parseInt(nodeData[2]), nodeData[0]);
			}
		}

		for (int i = 0; i < loadString.length - 1; ++i) {
			String[] nodeData = splitCSVLine(loadString[i]);
			// Fields from index 3 onward are target indices. An empty line splits to a single
			// field, so it adds no links.
			for (int j = 3; j < nodeData.length; ++j) {
				Link(i, parseInt(nodeData[j]));
			}
		}
	}

	/**
	 * A quoted title that holds a comma ends at the line's last quote before a comma, because the
	 * fields after it are numbers.
	 */
	public String[] splitCSVLine(String line) {
		int end = line.lastIndexOf("\",");
		// For "a,b",10,20,3 the quote-comma sits at 4, so the title is a,b. The rest splits to 10,
		// 20, 3, and splice puts the title at index 0.
		if (line.startsWith("\"") && end > 0 && line.substring(1, end).indexOf(',') != -1) {
			return splice(split(line.substring(end + 2), ','), line.substring(1, end), 0);
		}
		return split(line, ',');
	}

	public void saveCSV(String path) {
		String saveString = "";
		for (int i = 0; i < nodeCount; ++i) {
			if (!nodes[i].deleted) {
				// A title that holds a comma is written in quotes, so its comma splits no field.
				saveString += (nodes[i].title.indexOf(',') != -1 ? "\"" + nodes[i].title + "\"" : nodes[i].title) + "," + nodes[i].x + "," + nodes[i].y;

				for (int j = 0; j < linkCount; ++j) {
					if (links[j].parentNode == i && links[j].active) {
						saveString += "," + str(links[j].targetNode);
					}
				}
			}
			// Added for deleted slots too, which leaves an empty line, so each line number matches
			// a node index.
			saveString += "\n";
		}
		String[] saveArray = split(saveString, '\n');
		saveStrings(path, saveArray);
	}

	public void keyPressed() {
		if (key == ESC) {
			key = 0; // Deactivate ESC
		}
		if (i_selectedNode != -1) {
			if (keyCode == BACKSPACE) {
				if (nodes[i_selectedNode].title.length() > 0) {
					nodes[i_selectedNode].title = nodes[i_selectedNode].title.substring(0, nodes[i_selectedNode].title.length() - 1);
					nodes[i_selectedNode].refreshSize();
				}
			} else if (keyCode == DELETE) {
				deleteSelectedNode();
			} else if (keyCode == ESC) {
				// ESC was already cleared in key, but keyCode still holds it. The title captured
				// at selection is restored, which undoes the typing.
				nodes[i_selectedNode].title = savedTitle;
				nodes[i_selectedNode].refreshSize();
				deselect();
			} else if (keyCode == RETURN || keyCode == ENTER) {
				deselect();
			} else if (key != CODED && keyCode != TAB && keyCode != SHIFT && keyCode != RETURN && keyCode != ENTER && keyCode != CONTROL) {
				nodes[i_selectedNode].title += key;
				nodes[i_selectedNode].refreshSize();
			}
		}
	}

	public void mousePressed() {
		if (mouseButton == LEFT) {
			boolean buttonClicked = false;
			for (int i = 0; i < buttons.length; ++i) {
				// Only the buttons that draw() shows take a press: Delete Node while a node is
				// selected, the menu's buttons while it is open.
				if (buttons[i].hover() && (i == 0 || i == 7 || (i == 1 && i_selectedNode != -1) || (i > 1 && menuOpen))) {
					buttons[i].click();
					buttonClicked = true;
				}
			}
			if (!buttonClicked) {
				for (int i = 0; i < nodeCount; ++i) {
					if (nodes[i].deleted) {
						continue;
					}
					// The first non-deleted node under the mouse, in index order, is selected and
					// starts dragging. Each node not hovered before that calls deselect, so a
					// click on empty space clears the selection.
					if (nodes[i].hover()) {
						i_selectedNode = i;
						savedTitle = nodes[i].title;
						nodes[i].drag = true;
						nodes[i].dragMouseStartPoint.x = mouseX;
						nodes[i].dragMouseStartPoint.y = mouseY;
						return;
					} else {
						// A press on a let starts a link drag from that node. The selection is
						// still cleared afterwards.
						if (nodes[i].hoverInlet()) {
							dragLink = true;
							dragOriginLet = -1;
							dragOriginId = i;
						} else if (nodes[i].hoverOutlet()) {
							dragLink = true;
							dragOriginLet = 1;
							dragOriginId = i;
						}
						deselect();
					}
				}
			}
		}
	}

	public void mouseReleased() {
		// Releasing ends the drag of every node, not only the selected one.
		for (int i = 0; i < nodeCount; ++i) {
			nodes[i].drag = false;
			if (dragLink) {
				if (dragOriginId != i && !nodes[i].deleted) {
					// Links always run from an outlet to an inlet. Dropping on an inlet from an
					// outlet makes the origin the parent, and the reverse case below makes the
					// dropped-on node the parent.
					if (nodes[i].hoverInlet() && dragOriginLet == 1) {
						Link(dragOriginId, i);
					}
					if (nodes[i].hoverOutlet() && dragOriginLet == -1) {
						Link(i, dragOriginId);
					}
				}
			}
		}
		dragLink = false;
		dragOriginLet = 0;
		dragOriginId = -1;
	}

	boolean dragLink;
	int linkCount;
	int zoomDelta = 3;

	public void mouseWheel(MouseEvent event) {
		float zoom = event.getAmount();
		// A negative amount grows the text by 3. A positive one shrinks it only while the result
		// stays above 0, so a size of 3 stays at 3.
		if (zoom < 0) {
			textSize += zoomDelta;
		} else if (zoom > 0 && textSize - zoomDelta > 0) {
			textSize -= zoomDelta;
		}
		padding = textSize / 3 * 2;
		// Node size and let positions both depend on textSize and padding, so they are recomputed
		// here, with the titles measured at the new text size.
		textSize(textSize);
		for (int i = 0; i < nodeCount; ++i) {
			nodes[i].refreshSize();
			nodes[i].setVectors();
		}
	}
	
	/**
	 * Starts at 800×600; setup then makes the window resizable.
	 */
	public void settings() { size(800,600); }
	
	static public void main(String[] passedArgs) {
		// Starts the sketch by its class name, with any command-line arguments appended.
		String[] appletArgs = new String[] { "ontology" };
		if (passedArgs != null) {
			PApplet.main(concat(appletArgs, passedArgs));
		} else {
			PApplet.main(appletArgs);
		}
	}
}
