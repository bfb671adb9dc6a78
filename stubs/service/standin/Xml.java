// Stand-in for the Drasatia content web service, written from the library's callers
// (AbstractClient, WebClient, ClientContentService, ClientStorage and the search code).
// This file: reading and writing the service's XML documents with the JDK's DOM.
package standin;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class Xml {
  static final String ATOM = "http://www.w3.org/2005/Atom", VDF = "http://www.vizrt.com/types",
      ECE = "http://www.drasatia.com/2007/content-engine", DCTERMS = "http://purl.org/dc/terms/",
      OPENSEARCH = "http://a9.com/-/spec/opensearch/1.1/", DECL = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";

  private Xml() {
  }

  /** A content document: Atom or not, descriptor URI, title, fields (a String, or a link as {href, rel, type, title}). */
  static final class Parsed {
    boolean atom;
    String descriptor, title;
    final Map<String, Object> fields = new LinkedHashMap<String, Object>();
  }

  static Document parse(byte[] pBytes) throws Exception {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    return factory.newDocumentBuilder().parse(new ByteArrayInputStream(pBytes));
  }

  static String write(Node pNode) throws Exception {
    Transformer transformer = TransformerFactory.newInstance().newTransformer();
    transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
    StringWriter out = new StringWriter();
    transformer.transform(new DOMSource(pNode), new StreamResult(out));
    return out.toString();
  }

  static String esc(String pText) {
    return pText == null ? "" : pText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  static String date(long pTime) {
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format.format(new Date(pTime));
  }

  static List<Element> children(Element pParent, String pNamespace, String pName) {
    List<Element> found = new ArrayList<Element>();
    for (Node n = pParent.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element && (pName == null || pName.equals(n.getLocalName()))
          && (pNamespace == null ? n.getNamespaceURI() == null : pNamespace.equals(n.getNamespaceURI()))) {
        found.add((Element) n);
      }
    }
    return found;
  }

  static String text(Element pParent, String pNamespace, String pName) {
    List<Element> found = children(pParent, pNamespace, pName);
    return found.isEmpty() ? null : found.get(0).getTextContent();
  }

  private static String attr(Element pElement, String pName) {
    return pElement.getAttribute(pName).isEmpty() ? null : pElement.getAttribute(pName);
  }

  /** Reads an Atom entry with a VDF payload, or Drasatia content XML (XStream of Content). */
  static Parsed read(Document pDocument) {
    Parsed p = new Parsed();
    Element root = pDocument.getDocumentElement();
    p.atom = ATOM.equals(root.getNamespaceURI()) && "entry".equals(root.getLocalName());
    if (p.atom) {
      Element payload = (Element) root.getElementsByTagNameNS(VDF, "payload").item(0);
      for (Element field : payload == null ? new ArrayList<Element>() : children(payload, VDF, "field")) {
        for (Element value : children(field, VDF, "value")) {
          Element link = (Element) value.getElementsByTagNameNS(ATOM, "link").item(0);
          p.fields.put(field.getAttribute("name"), link == null ? value.getTextContent()
              : new String[] {attr(link, "href"), attr(link, "rel"), attr(link, "type"), attr(link, "title")});
        }
      }
      p.descriptor = payload == null ? null : attr(payload, "model");
      p.title = p.fields.get("title") instanceof String ? (String) p.fields.get("title") : text(root, ATOM, "title");
      return p;
    }
    if (!"content".equals(root.getLocalName()) || root.getNamespaceURI() != null) {
      throw new IllegalArgumentException("Neither an Atom entry nor Drasatia content: <" + root.getTagName() + ">");
    }
    for (Element descriptor : children(root, null, "descriptor")) {
      StringBuilder uri = new StringBuilder();
      for (Node n = descriptor.getFirstChild(); n != null; n = n.getNextSibling()) {
        uri.append(n.getNodeType() == Node.TEXT_NODE ? n.getNodeValue() : "");
      }
      p.descriptor = uri.toString().trim();
    }
    for (Element values : children(root, null, "values")) {
      for (Element entry : children(values, null, "entry")) {
        List<Element> kv = children(entry, null, null);
        if (kv.size() == 2 && "link".equals(kv.get(1).getLocalName())) {
          Element v = kv.get(1);
          StringBuilder rel = new StringBuilder();
          for (Element relation : children(v, null, "relation")) {
            for (Element r : children(relation, null, null)) {
              rel.append(rel.length() == 0 ? "" : " ").append(r.getTextContent());
            }
          }
          p.fields.put(kv.get(0).getTextContent(),
              new String[] {text(v, null, "href"), rel.toString(), text(v, null, "mime-type"), text(v, null, "title")});
        } else if (kv.size() == 2 && !"null".equals(kv.get(1).getLocalName())) {
          p.fields.put(kv.get(0).getTextContent(), kv.get(1).getTextContent());
        }
      }
    }
    p.title = p.fields.get("title") instanceof String ? (String) p.fields.get("title") : null;
    return p;
  }

  /** Sets the entry's atom:id, atom:updated and rel="edit" and rel="self" links to the content's own URI. */
  static void fixEntry(Document pDocument, String pURI, String pTitle, long pUpdated) {
    Element root = pDocument.getDocumentElement();
    String prefix = root.getPrefix() == null ? "" : root.getPrefix() + ":";
    for (Element e : children(root, ATOM, null)) {
      String name = e.getLocalName(), rel = e.getAttribute("rel");
      if (name.equals("id") || name.equals("updated") || (name.equals("link") && (rel.equals("edit") || rel.equals("self")))) {
        root.removeChild(e);
      }
    }
    Node first = root.getFirstChild();
    String[][] added = {{"id", pURI}, {"title", pTitle}, {"updated", date(pUpdated)}, {"link", "edit"}, {"link", "self"}};
    for (String[] a : added) {
      if (!a[0].equals("title") || children(root, ATOM, "title").isEmpty()) {
        Element e = pDocument.createElementNS(ATOM, prefix + a[0]);
        if (a[0].equals("link")) {
          e.setAttribute("rel", a[1]);
          e.setAttribute("href", pURI);
        } else {
          e.setTextContent(a[1] == null ? "" : a[1]);
        }
        root.insertBefore(e, first);
      }
    }
  }

  /** An Atom entry carrying the fields in a VDF payload, as the library's ContentConverter.toEntry writes one. */
  static String entry(String pURI, String pModel, String pTitle, long pUpdated, Map<String, Object> pFields) {
    StringBuilder b = new StringBuilder("<entry xmlns=\"" + ATOM + "\"><id>").append(esc(pURI)).append("</id><title>")
        .append(esc(pTitle)).append("</title><updated>").append(date(pUpdated)).append("</updated><link rel=\"edit\" href=\"")
        .append(esc(pURI)).append("\"/><link rel=\"self\" href=\"").append(esc(pURI))
        .append("\"/><content type=\"application/vnd.vizrt.payload+xml\"><payload xmlns=\"" + VDF + "\" model=\"")
        .append(esc(pModel)).append("\">");
    for (Map.Entry<String, Object> field : pFields.entrySet()) {
      b.append("<field name=\"").append(esc(field.getKey())).append("\"><value>");
      if (field.getValue() instanceof String[]) {
        String[] link = (String[]) field.getValue();
        b.append("<link xmlns=\"" + ATOM + "\" href=\"").append(esc(link[0])).append('"');
        String[] names = {null, "rel", "type", "title"};
        for (int i = 1; i < 4; i++) {
          b.append(link[i] == null ? "" : " " + names[i] + "=\"" + esc(link[i]) + "\"");
        }
        b.append("/>");
      } else {
        b.append(esc(String.valueOf(field.getValue())));
      }
      b.append("</value></field>");
    }
    return b.append("</payload></content></entry>").toString();
  }

  static void add(Element pEntry, String pNamespace, String pQName, String pText) {
    Element e = pEntry.getOwnerDocument().createElementNS(pNamespace, pQName);
    e.setTextContent(pText);
    pEntry.appendChild(e);
  }
}
