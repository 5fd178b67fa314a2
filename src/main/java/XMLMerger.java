/*
 * Merges XML files from a source folder into same-named files in a destination folder, and copies
 * any file that has no counterpart. main walks the file names given on the command line and calls
 * mergeFiles for each pair. mergeFiles parses both documents and indexes the destination root's
 * element children by a key that createItemHash builds. It then walks the source root's element
 * children: a child whose key is found overwrites the matching destination element's text, and an
 * unmatched child is rebuilt and placed after the element that precedes it in the source. The
 * merged destination DOM is then written back over the destination file.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLMerger {
	public static void main(String[] args) {
		try {
			// Needs both folder paths plus at least one file name; every argument from index 2 on
			// is a file name resolved against both folders.
			if (args.length < 3) {
				System.out.println("Invalid number of Argument Usage \n sourceFolder destFolder FiletoMerge1 FileToMerge2 ...");
				return;
			}
			String sourceFolderPath = args[0];
			String destFolderPath = args[1];

			File sourceFolder = new File(sourceFolderPath);
			File destFolder = new File(destFolderPath);
			int i = 2, len = args.length;
			boolean mergeFileFound = false;
			System.out.println("XMLMerging Started sourceFolderPath = " + sourceFolderPath + " destFolderPath = "
					+ destFolderPath + "No of Files to merge = "+(len-2));

			for (i = 2; i < len; i++) {
				File sourceFile = new File(sourceFolderPath + File.separator + args[i]);
				File destFile = new File(destFolderPath + File.separator + args[i]);
				mergeFileFound = false;
				// A name that is not a regular file in the source folder is skipped without a
				// message; otherwise the file is merged when the destination folder has a regular
				// file of that name, and copied across when it does not.
				if (sourceFile.isFile()) {
					if (destFile.isFile()) {
						mergeFileFound = true;
						System.out.println("XMLMerging Source File = " + sourceFile.getPath()
								+ " into destinationFile " + destFile.getPath());
						// mergeFiles catches and prints its own exceptions, so a failed merge does
						// not stop this loop; an exception from Files.copy reaches the outer catch
						// and ends the run, leaving the remaining names unprocessed.
						mergeFiles(sourceFile.getPath(), destFile.getPath());
					}

					if (!mergeFileFound) {
						Files.copy(sourceFile.toPath(), new File(destFolder + File.separator + sourceFile.getName()).toPath());
					}
				}
			}
			System.out.println("XMLMerging Completed");
		} catch (Exception e) {
			System.out.println("Exception :" + e.toString());
		}
		return;
	}

	/**
	 * Returns a one-entry table mapping the element name to its attribute names and values, e.g.
	 * <item id="7" type="a"> gives {item={id=7, type=a}}. Hashtable equality compares contents, so
	 * elements with the same name and attribute set yield equal keys whatever their attribute
	 * order or text; childNode must be an element, as getAttributes returns null for other node
	 * types.
	 */
	public static Hashtable<String, Hashtable<String, String>> createItemHash(Node childNode) {

		Hashtable<String, String> destAttrHash;
		Hashtable<String, Hashtable<String, String>> destItemHash = new Hashtable<String, Hashtable<String, String>>();
		destAttrHash = new Hashtable<String, String>();// key:value pair List

		NamedNodeMap attList = childNode.getAttributes();
		int attListLen = attList.getLength();
		for (int k = 0; k < attListLen; k++) {
			String destAttrName = attList.item(k).getNodeName();
			String destAttrValue = attList.item(k).getNodeValue();
			destAttrHash.put(destAttrName, destAttrValue);
		}
		String destChildNodeName = childNode.getNodeName();
		destItemHash.put(destChildNodeName, destAttrHash);
		return destItemHash;
	}

	public static void mergeFiles(String sourceFile, String destFile) {
		try {
			FileInputStream destInput = new FileInputStream(destFile);
			BufferedReader destBuffReader = new BufferedReader(new InputStreamReader(destInput));
			DocumentBuilderFactory destDBFactory = DocumentBuilderFactory.newInstance();
			// External general and parameter entities and external DTD loading are turned off
			// before parsing; the source parser below gets the same three settings.
			destDBFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			destDBFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			destDBFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder destDocBuilder = destDBFactory.newDocumentBuilder();
			Document destDoc = destDocBuilder.parse(destInput);
			destDoc.getDocumentElement().normalize();
			Element destDocEle = destDoc.getDocumentElement();
			NodeList destChildList = destDocEle.getChildNodes();

			FileInputStream sourceInput = new FileInputStream(sourceFile);
			BufferedReader sourceBuffReader = new BufferedReader(new InputStreamReader(sourceInput));
			DocumentBuilderFactory sourceDBFactory = DocumentBuilderFactory.newInstance();
			sourceDBFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			sourceDBFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			sourceDBFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder sourceDocBuilder = sourceDBFactory.newDocumentBuilder();
			Document sourceDoc = sourceDocBuilder.parse(sourceInput);
			sourceDoc.getDocumentElement().normalize();

			Element sourceDocEle = sourceDoc.getDocumentElement();

			NodeList sourceChildList = sourceDocEle.getChildNodes();
			// Maps each destination element's key to that element; when several destination
			// elements share a name and attribute set, the later one in document order replaces
			// the earlier entry.
			Hashtable<Hashtable<String, Hashtable<String, String>>, Node> destHash = new Hashtable<>();
			int sourceChildListLen = sourceChildList.getLength();
			int destChildListLen = destChildList.getLength();
			Node destNode, sourceNode, childNode, destCheckNode, preNode;
			String sourceValue, destValue;
			Hashtable<String, Hashtable<String, String>> destItemHash;

			Hashtable<Hashtable<String, Hashtable<String, String>>, Node> sourceHash;
			Hashtable<String, Hashtable<String, String>> sourceItemHash;
			int i = 0,j,l,len,firstSourceEleIndex=0;
			boolean insertSuccess;
			for (i = 0; i < destChildListLen; i++) {
				childNode = destChildList.item(i);
				if (childNode.getNodeType() == Node.ELEMENT_NODE) {
					destItemHash = createItemHash(childNode);
					destHash.put(destItemHash, childNode);
				}
			}
			// first element child of the source root, past the end when it has none
			while(firstSourceEleIndex < sourceChildListLen && sourceChildList.item(firstSourceEleIndex).getNodeType()!=Node.ELEMENT_NODE){
				firstSourceEleIndex++;
			}
			Node firstSourceEle = sourceChildList.item(firstSourceEleIndex);
			for (i = 0; i < sourceChildListLen; i++) {
				// A fresh one-entry table is built for each child, so the loop over its entries
				// runs once per element child.
				sourceHash = new Hashtable<>();
				childNode = sourceChildList.item(i);
				
				if (childNode.getNodeType() == Node.ELEMENT_NODE) {
					sourceItemHash = createItemHash(childNode);
					sourceHash.put(sourceItemHash, childNode);
					for (Map.Entry<Hashtable<String, Hashtable<String, String>>, Node> m : sourceHash.entrySet()) {
						if (destHash.containsKey(m.getKey())) {
							destNode = destHash.get(m.getKey());
							sourceNode = m.getValue();
							// getTextContent concatenates all descendant text, and setTextContent
							// replaces every child of the destination element with one text node,
							// so nested elements under it are flattened when the texts differ.
							destValue = destNode.getTextContent();
							sourceValue = sourceNode.getTextContent();
							if (!destValue.equals(sourceValue)) {
								destNode.setTextContent(sourceValue);
							}
						} else {
							// The copy carries the source element's name, attributes and
							// concatenated text only; child elements of the source element are not
							// reproduced.
							Element newEle = destDoc.createElement(childNode.getNodeName());
							newEle.setTextContent(childNode.getTextContent());
							NamedNodeMap attList1 = childNode.getAttributes();
							len = attList1.getLength();
							for (l = 0; l < len; l++) {
								Node attrE = attList1.item(l);
								newEle.setAttribute(attrE.getNodeName(), attrE.getNodeValue());
							}
							insertSuccess = false;
							// Whitespace text placed before the new element so it sits on its own
							// indented line.
							Node blank = destDoc.createTextNode("\t\n\t");
							Node newLine = destDoc.createTextNode("\n");
							// isEqualNode is a deep comparison, so any source child equal in name,
							// attributes and content to the first source element takes the else
							// branch and goes to the start of the destination root.
							if(!(childNode.isEqualNode(firstSourceEle))){
								// Finds the nearest preceding element sibling in the source, then
								// the first destination child deep-equal to it; destination
								// elements already updated in this loop carry the source text and
								// can match. When that child is the last one, its next sibling is
								// null and insertBefore appends.
								preNode = childNode.getPreviousSibling();
								while(preNode.getNodeType()!=Node.ELEMENT_NODE){
									preNode = preNode.getPreviousSibling();
								}
								for (j = 0; j < destChildList.getLength(); j++) {
									destCheckNode = destChildList.item(j);
									if (preNode.isEqualNode(destCheckNode)&&(destCheckNode.getNodeType()==Node.ELEMENT_NODE)) {
										destDocEle.insertBefore(newEle, destCheckNode.getNextSibling());
										destDocEle.insertBefore(blank,newEle);
										insertSuccess = true;
										break;
									}
							    }
							}
							else{
									destDocEle.insertBefore(newEle, destDocEle.getFirstChild());
									destDocEle.insertBefore(blank,newEle);
									insertSuccess = true;
							}
							// With no anchor found, appending blank and then inserting it before
							// newEle moves the same node, leaving blank, newEle and the newline as
							// the last three children.
							if (!insertSuccess) {
								destDocEle.appendChild(newEle);
								destDocEle.appendChild(blank);
								destDocEle.insertBefore(blank, newEle);
								destDocEle.appendChild(newLine);
							}
						}
					}
				}
			}

			// A default Transformer serializes the whole merged destination document over
			// destFile.
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			DOMSource domSource = new DOMSource(destDoc);
			File f = new File(destFile);
			StreamResult streamResult = new StreamResult(f);
			transformer.transform(domSource, streamResult);

			sourceBuffReader.close();
			destBuffReader.close();
			sourceInput.close();
			destInput.close();
		} catch (Exception E) {
			System.out.println("Exception   " + E.toString());
			return;
		}
	}
}
