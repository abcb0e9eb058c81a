package de.cydalin.stammbaum.data.io;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.dataformat.xml.XmlFactory;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLInputFactory;
import javax.xml.transform.TransformerFactory;

/**
 * Erzeugt XML-Leser und -Schreiber, die keine DTDs und keine externen Entitäten auflösen: eine
 * eingelesene Datei (alte XML-Stammbäume, Pligu-Exporte) kann so weder Dateien des Rechners
 * einbinden noch Netzzugriffe auslösen.
 */
public final class XmlMapperFactory {

    private XmlMapperFactory() {
    }

    /** Jackson-XmlMapper auf einer StAX-Fabrik ohne DTD-Unterstützung; unbekannte Elemente werden übergangen. */
    public static XmlMapper create() {
        final XMLInputFactory inputFactory = XMLInputFactory.newFactory();
        // With DTDs off, a DOCTYPE cannot declare entities; turning off external entities guards
        // the same path a second time.
        inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        // The mapper must be built on this input factory; a mapper with a default factory would
        // not carry these settings.
        final XmlMapper mapper = new XmlMapper(XmlFactory.builder().xmlInputFactory(inputFactory).build());
        // Elements without a matching property are skipped instead of failing the whole import.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        return mapper;
    }

    /** DOM-Fabrik mit sicherer Verarbeitung: DOCTYPE-Deklarationen werden abgewiesen. */
    public static DocumentBuilderFactory createDocumentBuilderFactory() {
        final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            // If the parser does not know one of these features, setFeature throws, and the
            // exception ends creation instead of returning a factory without the setting.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
        // XInclude stays off so a document cannot pull in other files.
        factory.setXIncludeAware(false);
        factory.setExpandEntityReferences(false);
        return factory;
    }

    /** Transformer-Fabrik ohne Zugriff auf externe DTDs und Stylesheets. */
    public static TransformerFactory createTransformerFactory() {
        final TransformerFactory factory = TransformerFactory.newInstance();
        // An empty string allows no protocol at all for external DTDs and stylesheets.
        factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
        return factory;
    }
}
