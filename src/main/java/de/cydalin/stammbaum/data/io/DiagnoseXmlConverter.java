package de.cydalin.stammbaum.data.io;

/**
 * Utility class for simplifying diagnose XML.
 *
 * <p>Each {@code fbrek} element is rebuilt from its diagnose, extended diagnose, gene and status entries,
 * filtering out entries with empty, zero or {@code "NONE"} values.
 */
public class DiagnoseXmlConverter {

    /**
     * Transforms the raw Diagnose XML string into a cleaned, simplified XML structure.
     *
     * <p>The following transformations are applied to each {@code <fbrek>} element:
     * <ul>
     *   <li>Only entries from {@code Diagnose/Diagnose}, {@code ExtendedDiagnose/ExtendedDiagnose},
     *       {@code Gene/Gene}, and {@code Status/Status} nodes of the original element are kept.</li>
     *   <li>Filters out entries containing the value {@code "0"} (and empty ages of extended diagnoses),
     *       or the {@code "NONE"} keyword.</li>
     *   <li>Strips prefixes like {@code "BC1_"} or {@code "BC2_"} from Diagnose IDs.</li>
     *   <li>Each entry becomes an element named by its id; empty groups are omitted.</li>
     * </ul>
     *
     * @param originalXml The raw xml string.
     * @return The cleaned, simplified XML string representation.
     * @throws Exception If XML parsing, manipulation, or serialization fails.
     */
    public static String transformDiagnoses(String originalXml) throws Exception {
        javax.xml.parsers.DocumentBuilderFactory factory = XmlMapperFactory.createDocumentBuilderFactory();
        // Namespace awareness is off so the unprefixed names in the XPath expressions match
        // elements exactly as written.
        factory.setNamespaceAware(false);
        javax.xml.parsers.DocumentBuilder builder = factory.newDocumentBuilder();
        org.w3c.dom.Document doc = builder.parse(new org.xml.sax.InputSource(new java.io.StringReader(originalXml)));

        javax.xml.xpath.XPath xpath = javax.xml.xpath.XPathFactory.newInstance().newXPath();
        // The node set is evaluated once, before any fbrek is replaced, so the loop walks the
        // original elements.
        org.w3c.dom.NodeList fbrekNodes = (org.w3c.dom.NodeList) xpath.evaluate("//fbrek", doc, javax.xml.xpath.XPathConstants.NODESET);

        for (int i = 0; i < fbrekNodes.getLength(); i++) {
            org.w3c.dom.Element fbrekOriginal = (org.w3c.dom.Element) fbrekNodes.item(i);
            org.w3c.dom.Element fbrekSimplified = doc.createElement("fbrek");

            // Extract Diagnoses (directly as children of root)
            org.w3c.dom.Element diagnosesRoot = doc.createElement("Diagnose");
            org.w3c.dom.NodeList diagnoseNodes = (org.w3c.dom.NodeList) xpath.evaluate("Diagnose/Diagnose", fbrekOriginal, javax.xml.xpath.XPathConstants.NODESET);
            for (int j = 0; j < diagnoseNodes.getLength(); j++) {
                org.w3c.dom.Element diagNode = (org.w3c.dom.Element) diagnoseNodes.item(j);
                String rawId = evaluateText(xpath, "DiagnoseId", diagNode);
                // Removes "BC1_" or "BC2_" wherever it occurs, e.g. "BC1_X" becomes "X", not only
                // at the start.
                String id = rawId.replaceAll("BC[12]_", "");
                String age = evaluateText(xpath, "DiagnoseAge", diagNode);
                // Only an age of exactly "0" is dropped here; an empty age still produces an empty
                // element, unlike extended diagnoses.
                if (!"0".equals(age)) {
                    // The id becomes an element name; an empty id or one that is not a valid XML
                    // name makes createElement throw a DOMException and aborts the transformation.
                    org.w3c.dom.Element entry = doc.createElement(id);
                    entry.setTextContent(age);
                    diagnosesRoot.appendChild(entry);
                }
            }
            // Groups without kept entries are left out of the simplified element.
            if (diagnosesRoot.hasChildNodes()) {
                fbrekSimplified.appendChild(diagnosesRoot);
            }

            // Extract Extended Diagnoses
            org.w3c.dom.Element extDiagnosesRoot = doc.createElement("ExtendedDiagnose");
            org.w3c.dom.NodeList extDiagnoseNodes = (org.w3c.dom.NodeList) xpath.evaluate("ExtendedDiagnose/ExtendedDiagnose", fbrekOriginal, javax.xml.xpath.XPathConstants.NODESET);
            for (int j = 0; j < extDiagnoseNodes.getLength(); j++) {
                org.w3c.dom.Element diagNode = (org.w3c.dom.Element) extDiagnoseNodes.item(j);
                String id = evaluateText(xpath, "ICD_10_Code", diagNode);
                String age = evaluateText(xpath, "Age", diagNode);
                // Extended diagnoses additionally drop blank ages.
                if (!age.isBlank() && !"0".equals(age)) {
                    org.w3c.dom.Element entry = doc.createElement(id);
                    entry.setTextContent(age);
                    extDiagnosesRoot.appendChild(entry);
                }
            }
            if (extDiagnosesRoot.hasChildNodes()) {
                fbrekSimplified.appendChild(extDiagnosesRoot);
            }

            // Extract Gene Findings
            org.w3c.dom.Element geneRoot = doc.createElement("Gene");
            org.w3c.dom.NodeList geneNodes = (org.w3c.dom.NodeList) xpath.evaluate("Gene/Gene", fbrekOriginal, javax.xml.xpath.XPathConstants.NODESET);
            for (int j = 0; j < geneNodes.getLength(); j++) {
                org.w3c.dom.Element geneNode = (org.w3c.dom.Element) geneNodes.item(j);
                String id = evaluateText(xpath, "GeneId", geneNode);
                String test = evaluateText(xpath, "GeneTest", geneNode);
                String result = evaluateText(xpath, "GeneResult", geneNode);
                // A gene is kept unless both test and result are "NONE", ignoring case; e.g. test
                // "NONE" with result "POS" is kept.
                if (!"NONE".equalsIgnoreCase(test) || !"NONE".equalsIgnoreCase(result)) {
                    org.w3c.dom.Element gene = doc.createElement(id);
                    org.w3c.dom.Element g1 = doc.createElement("GeneId");
                    g1.setTextContent(id);
                    org.w3c.dom.Element g2 = doc.createElement("GeneTest");
                    g2.setTextContent(test);
                    org.w3c.dom.Element g3 = doc.createElement("GeneResult");
                    g3.setTextContent(result);
                    gene.appendChild(g1);
                    gene.appendChild(g2);
                    gene.appendChild(g3);
                    geneRoot.appendChild(gene);
                }
            }
            if (geneRoot.hasChildNodes()) {
                fbrekSimplified.appendChild(geneRoot);
            }

            // Extract Status Data
            org.w3c.dom.Element statusRoot = doc.createElement("Status");
            org.w3c.dom.NodeList statusNodes = (org.w3c.dom.NodeList) xpath.evaluate("Status/Status", fbrekOriginal, javax.xml.xpath.XPathConstants.NODESET);
            for (int j = 0; j < statusNodes.getLength(); j++) {
                org.w3c.dom.Element statNode = (org.w3c.dom.Element) statusNodes.item(j);
                String id = evaluateText(xpath, "StatusId", statNode);
                String result = evaluateText(xpath, "StatusResult", statNode);
                // Status entries are dropped only when the result is "NONE", ignoring case; an
                // empty result is kept.
                if (!"NONE".equalsIgnoreCase(result)) {
                    org.w3c.dom.Element status = doc.createElement(id);
                    status.setTextContent(result);
                    statusRoot.appendChild(status);
                }
            }
            if (statusRoot.hasChildNodes()) {
                fbrekSimplified.appendChild(statusRoot);
            }

            // Replace the original fbrek element with the simplified one
            fbrekOriginal.getParentNode().replaceChild(fbrekSimplified, fbrekOriginal);
        }

        // Convert DOM back to string
        javax.xml.transform.Transformer transformer = XmlMapperFactory.createTransformerFactory().newTransformer();
        transformer.setOutputProperty(javax.xml.transform.OutputKeys.INDENT, "yes");
        // An indent amount of 2 needs this processor-specific property; INDENT alone does not set
        // the width.
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
        java.io.StringWriter writer = new java.io.StringWriter();
        transformer.transform(new javax.xml.transform.dom.DOMSource(doc), new javax.xml.transform.stream.StreamResult(writer));

        return writer.toString();
    }

    /**
     * Helper method to evaluate XPath expression and return trimmed text content.
     *
     * @param xpath The XPath instance used for querying.
     * @param expr  The XPath expression to evaluate.
     * @param node  The context node to evaluate the expression against.
     * @return The trimmed string content of the matching node, or an empty string if not found.
     * @throws Exception If the XPath evaluation fails.
     */
    private static String evaluateText(javax.xml.xpath.XPath xpath, String expr, org.w3c.dom.Element node) throws Exception {
        // Returns the string value of the first match, and "" when nothing matches, so missing
        // children read as empty text.
        return xpath.evaluate(expr, node).trim();
    }
}
