/*
 * Loads, saves and compares a family-tree document in JSON, and converts legacy XML files to JSON
 * on first load. Jackson views choose the fields for the normal file, the autosave and the export
 * form. A separate mapper copy leaves out Redactable fields and masks audit values and history
 * snapshots. Loading JSON rejects format versions that are too new and derives birth groups from
 * each person's multiple-sibling entries; those groups feed two per-person indexes that
 * rebuildIndex must refresh after every change to the list. Saving compares the file on disk with
 * the document through the export view and records a history entry only on a difference, then sets
 * the format version, writes atomically and deletes the autosave.
 */
package de.cydalin.stammbaum.data.io;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.annotation.JsonView;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.introspect.AnnotatedMember;
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.fasterxml.jackson.dataformat.xml.ser.ToXmlGenerator;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import de.cydalin.stammbaum.controller.AppContext;
import de.cydalin.stammbaum.controller.DateFormats;
import de.cydalin.stammbaum.controller.DocumentController;
import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.controller.PersonReducer;
import de.cydalin.stammbaum.data.io.snapshot.AuditBatch;
import de.cydalin.stammbaum.data.io.snapshot.SnapshotDiffer;
import de.cydalin.stammbaum.data.model.Person;
import de.cydalin.stammbaum.data.model.ZygoticData;
import de.cydalin.stammbaum.data.model.fbrek.risk.YesNo;
import de.cydalin.stammbaum.gui.fx.MainWindow;
import de.cydalin.stammbaum.gui.fx.pane.stage.AboutWindow;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.scene.control.TextInputDialog;
import javafx.stage.Stage;

/**
 * Unknown JSON properties are skipped when reading, so files with extra fields still load; what is
 * read and written follows the field annotations together with the Views classes.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FamilyTreeFile {
    /**
     * Used here only by load to read legacy XML, whose result is then written back as JSON.
     */
    private static final XmlMapper xmlMapper = XmlMapperFactory.create();
    /**
     * Shared by every JSON read and write here; toRedactedJson works on a copy, so its extra
     * serializers never reach normal saving.
     */
    public static final ObjectMapper jsonMapper = new ObjectMapper();
    /**
     * Die hoechste Dateiversion, die diese Version des Programms lesen kann
     * (vgl. {@link #formatVersion}). Dateien mit hoeherer Version werden mit
     * {@link FormatVersionException} abgelehnt.
     */
    public static final int MAX_FORMAT_VERSION = 2;

    /**
     * Format-Version fuer Dateien ohne Notizen, Gene und mit ganzzahligen Scores;
     * {@link #updateFormatVersion()} waehlt sonst Version 2.
     */
    static final int BASE_FORMAT_VERSION = 1;

    /**
     * Version des Dateiformats, wird vor dem Schreiben von
     * {@link #updateFormatVersion()} gesetzt.
     */
    @JsonProperty("formatVersion")
    @JsonView(Views.FileView.class)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    Integer formatVersion;
    /**
     * Version des zuletzt schreibenden Programms, gesetzt von
     * {@link #updateFormatVersion()}.
     */
    @JsonProperty("savedWith")
    @JsonView(Views.FileView.class)
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    String savedWith;
    /**
     * Carries no view, so under Jackson's default view inclusion it appears in every view's
     * output; omitted when null or empty.
     */
    @JsonProperty("externalId")
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    String externalId;
    /**
     * Annotated FullView, so it is written in every view including export and takes part in the
     * mergeFromFile comparison; snapshotOf strips it.
     */
    @JsonProperty("created")
    @JsonView(Views.FullView.class)
    LocalDateTime created = LocalDateTime.now();
    /**
     * FileView only: written to the file and the autosave but not in the export view, so a
     * different change time never makes sameContentAs report a difference.
     */
    @JsonProperty("changed")
    @JsonView(Views.FileView.class)
    LocalDateTime changed = LocalDateTime.now();
    /**
     * Newest entry first, at most 50 after recordChange; setChangeEntries stores a copy of the
     * list it is given.
     */
    @JsonProperty("changeHistory")
    @JsonView(Views.FullView.class)
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    List<ChangeEntry> changeEntries = new ArrayList<>();
    /**
     * Person ids are expected to be unique, because getDataById collects them with
     * Collectors.toMap, which throws on a duplicate key.
     */
    @JsonProperty("item")
    @JsonView(Views.FullView.class)
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    Collection<Person> data = new ArrayList<>();
    /**
     * Filled only by applyReduction or restoreReduction from the raw node kept by
     * setReductionCompatible, keyed by the id of the base person.
     */
    @JsonProperty("reduced")
    @JsonView(Views.FullView.class)
    @JsonPropertyOrder(alphabetic = true)
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    Map<String, PersonReducer.ReducedInfo> reduction = new HashMap<>();
    /**
     * Final, so after construction it changes only through the live set returned by
     * getBreakedEdges.
     */
    @JsonProperty("breaked")
    @JsonView(Views.FullView.class)
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    private final Set<String> breakedEdges = new HashSet<>();
    /**
     * Marked Redactable, so toRedactedJson leaves it out; as a byte array Jackson writes it as
     * Base64 text.
     */
    @Redactable
    @JsonProperty("info")
    @JsonView(Views.FullView.class)
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    private byte[] familyInfo;
    /**
     * Source of both member indexes; getBirthGroup hands out this live list, so direct changes to
     * it need a rebuildIndex afterwards.
     */
    @JsonProperty("birthGroup")
    @JsonView(Views.FullView.class)
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    private List<ZygoticData> birthGroup = new ArrayList<>();
    /**
     * Node id to position value; filterGraphContainer drops ids that are neither persons in data
     * nor manually placed.
     */
    @JsonProperty("graphContainer")
    @JsonView(Views.FullView.class)
    @JsonPropertyOrder(alphabetic = true)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private Map<String, Double> graphContainer = new HashMap<>();
    /** Nutzer-Entscheidungen und manuelle Anordnung; ein leeres Layout wird nicht geschrieben. */
    @JsonProperty("layout")
    @JsonView(Views.FullView.class)
    @JsonInclude(value = JsonInclude.Include.CUSTOM, valueFilter = Layout.EmptyLayoutFilter.class)
    private Layout layout = new Layout();
    /**
     * Pfad der Originaldatei der geöffneten Autosave-Version (null, wenn
     * unbekannt) - nur im autosave-Format.
     */
    @JsonProperty("autosaveOriginalPath")
    @JsonView(Views.AutosaveView.class)
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    private String autosaveOriginalPath;
    /** Pfad zur Kontrolldatei einer Autosave-Version (null, wenn unbekannt). */
    @JsonProperty("autosaveControlFile")
    @JsonView(Views.AutosaveView.class)
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    private String autosaveControlFile;
    /**
     * Person id to the group holding that person; derived by rebuildIndex and carries no Jackson
     * annotation.
     */
    private final Map<String, ZygoticData> birthGroupsByMember = new HashMap<>();
    /**
     * Person id to the cluster within that group, filled in the same loop as birthGroupsByMember.
     */
    private final Map<String, ZygoticData.ZygoticCluster> decisionsByMember = new HashMap<>();
    /**
     * The "reduced" subtree exactly as read; stays unconverted until applyReduction or
     * restoreReduction runs.
     */
    private JsonNode reductionNode;

    static {
        // Both mappers pretty-print their output; the XML output also starts with an XML
        // declaration.
        xmlMapper.enable(SerializationFeature.INDENT_OUTPUT);
        xmlMapper.enable(ToXmlGenerator.Feature.WRITE_XML_DECLARATION);
        xmlMapper.getFactory().getXMLOutputFactory().setProperty("com.ctc.wstx.useDoubleQuotesInXmlDecl", true);

        jsonMapper.enable(SerializationFeature.INDENT_OUTPUT);

        // Both mappers get the Optional and java.time modules and write dates as ISO text rather
        // than numbers, so the LocalDateTime fields read back unchanged.
        xmlMapper.registerModule( new Jdk8Module());
        xmlMapper.registerModule(new JavaTimeModule());
        xmlMapper.configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);
        // Drops nulls, empty strings and empty collections from all JSON output, on top of each
        // field's own inclusion rule.
        jsonMapper.setSerializationInclusion(JsonInclude.Include.NON_EMPTY);
        jsonMapper.registerModule(new Jdk8Module());
        jsonMapper.registerModule(new JavaTimeModule());
        jsonMapper.configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);
    }

    // ========== Zugriffs-Helfer ==========

    @JsonSetter("birthGroup")
    @JsonView(Views.FullView.class)
    private void setBirthgroup(List<ZygoticData> birthGroup) {
        // Jackson setter for the list; the index is rebuilt at once so findBirthGroup and
        // findDecision match what was loaded.
        this.birthGroup = birthGroup;
        rebuildIndex();
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }
    /**
     * Each call rebuilds the whole index, so adding n groups one at a time costs n full rebuilds.
     */
    public ZygoticData addBirthGroup(ZygoticData group) {
        birthGroup.add(group);
        rebuildIndex();
        return group;
    }

    /**
     * Removal relies on ZygoticData equality; the argument is returned even when it was not in the
     * list.
     */
    public ZygoticData removeBirthGroup(ZygoticData group) {
        birthGroup.remove(group);
        rebuildIndex();
        return group;
    }

    /**
     * Baut die Index-Maps neu auf. Bei Mehrfachverwendung einer Id gewinnt die
     * ZULETZT iterierte Einheit.
     */
    public void rebuildIndex() {
        // Both maps are cleared first so ids from removed groups do not linger. Example: if id p1
        // is in cluster C1 of group G1 and also in C2 of G2, the maps end up holding G2 and C2.
        birthGroupsByMember.clear();
        decisionsByMember.clear();
        for (ZygoticData group: this.birthGroup) {
            for (ZygoticData.ZygoticCluster decision: group.getZygoticClusters()) {
                for (String personId: decision.getPersons()) {
                    this.birthGroupsByMember.put(personId, group);
                    this.decisionsByMember.put(personId, decision);
                }
            }
        }
    }

    /**
     * Die Einheit, in der die Person erfasst ist - oder leer.
     */
    public Optional<ZygoticData> findBirthGroup(String id) {
        // Reads only the index, so the result is stale if the list changed without a rebuild.
        return Optional.ofNullable(this.birthGroupsByMember.get(id));
    }

    public Optional<ZygoticData.ZygoticCluster>  findDecision(String id) {
        return Optional.ofNullable(this.decisionsByMember.get(id));
    }

    public byte[] getFamilyInfo() {
        return familyInfo;
    }

    public void setFamilyInfo(byte[] familyInfo) {
        this.familyInfo = familyInfo;
    }

    public String getAutosaveOriginalPath() {
        return autosaveOriginalPath;
    }

    public void setAutosaveOriginalPath(String autosaveOriginalPath) {
        this.autosaveOriginalPath = autosaveOriginalPath;
    }

    public String getAutosaveControlFile() {
        return autosaveControlFile;
    }

    public void setAutosaveControlFile(String autosaveControlFile) {
        this.autosaveControlFile = autosaveControlFile;
    }

    @JsonIgnore
    public Map<String, Person> getDataById() {
        // Built anew on every call; a duplicate person id makes Collectors.toMap throw
        // IllegalStateException.
        return data.stream().collect(Collectors.toMap(Person::getId, Function.identity()));
    }

    /**
     * created and changed get one shared timestamp, so a new document starts with equal times.
     */
    public FamilyTreeFile() {
        this.created = LocalDateTime.now();
        this.changed = this.created;
    }

    /** Neuen Eintrag vorne in die Änderungshistorie; höchstens 50 Einträge bleiben. */
    public void recordChange(String id) {
        // The list comes from the controller, not from this object's changeEntries. The new entry
        // goes first; at 51 entries the oldest, at the end, is dropped, and the result is copied
        // in.
        var changeList = DocumentController.getInstance().getEntries();
        changeList.addFirst(new ChangeEntry(id));
        if (changeList.size()>50) changeList.removeLast();
        setChangeEntries(changeList);

    }

    @JsonSetter("reduced")
    public void setReductionCompatible(JsonNode node) {
        // Only stores the node; reduction stays empty until one of the two conversion methods
        // below runs.
        this.reductionNode = node;
    }

    /**
     * Converts only entries whose value is a JSON object into ReducedInfo and skips array-valued
     * ones. A parse error is rethrown unchecked and leaves reduction partly filled.
     */
    void applyReduction() {
        if (reductionNode == null) return;
        reductionNode.fields().forEachRemaining(entry->{
            if (entry.getValue().isObject()) {
                try {
                    reduction.put(entry.getKey(), jsonMapper.treeToValue(entry.getValue(), PersonReducer.ReducedInfo.class));
                } catch (JsonProcessingException e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    /**
     * Handles both stored shapes of an entry, a plain array of persons or a ReducedInfo object,
     * each keyed by the id of a base person in data.
     */
    public void restoreReduction() {
        if (reductionNode==null) return;
        ObjectMapper jsonMapper=FamilyTreeFile.jsonMapper;
        reductionNode.fields().forEachRemaining(entry->{
            String key = entry.getKey();
            JsonNode nodes=entry.getValue();
            if (nodes.isArray()) {
                try {
                    // Array form: every listed person is marked as reduced by the base person.
                    // orElseThrow fails with NoSuchElementException if no person in data has the
                    // key's id.
                    List<Person> nodeList = jsonMapper.readerForListOf(Person.class).readValue(nodes);
                    var reducedInfo = new PersonReducer.ReducedInfo();
                    Person basePerson = data.stream().filter(p -> p.getId().equals(key)).findFirst().orElseThrow();
                    nodeList.forEach(p -> {
                        p.setReducedBy(basePerson);
                        p.setReduced(true);
                    });
                    reducedInfo.getPersons().addAll(nodeList);

                    reduction.put(key, reducedInfo);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            } else {
                try {
                    // Object form: the person nodes are first handed to the controller, then
                    // listed persons not yet marked get the base person. Without a matching base
                    // person the entry is left out, but its nodes have already been added.
                    PersonReducer.ReducedInfo reducedInfo = jsonMapper.treeToValue(nodes, PersonReducer.ReducedInfo.class);
                    for (Person person: reducedInfo.getPersonNodes()) {
                        DocumentController.getInstance().addPerson(person);
                    }
                    Optional<Person> basePerson = data.stream().filter(p -> p.getId().equals(key)).findFirst();
                    if (basePerson.isPresent()) {

                        reducedInfo.getPersons().stream().filter(Objects::nonNull).forEach(p-> {


                            if (!p.isReduced()) {
                                p.setReducedBy(basePerson.get());
                                p.setReduced(true);
                            }
                        });
                        reduction.put(key, reducedInfo);
                    }
                } catch (JsonProcessingException e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    /**
     * Live set; whatever is changed through it is written with the document.
     */
    public Set<String> getBreakedEdges() {
        return breakedEdges;
    }


    public void setChangeEntries(List<ChangeEntry> list) {
        // Copies the list, so later changes to the caller's list, such as the controller's list in
        // recordChange, do not alter this history.
        this.changeEntries = new ArrayList<>(list);
    }

    public List<ChangeEntry> getChangeEntries() {
        return this.changeEntries;
    }

    public Map<String, PersonReducer.ReducedInfo> getReduction() {
        return this.reduction;
    }

    public List<ZygoticData> getBirthGroup() {
        return birthGroup;
    }

    public void setGraphContainer(Map<String, Double> graphContainer) {
        this.graphContainer = graphContainer;
    }

    public Map<String, Double> getGraphContainer() {
        return graphContainer;
    }

    public Layout getLayout() {
        return layout;
    }

    /**
     * Behält nur Knoten, die noch in den Daten stehen. Ausnahme: manuell
     * platzierte Knoten bleiben, auch ohne Daten. Manuelle Einträge, die nicht
     * in der Map stehen, werden entfernt.
     */
    public Map<String, Double> filterGraphContainer(Map<String, Double> map) {
        // Example: data ids {a, b}, manual {c, d}, map {a, c, x}. The result is {a, c}, x is
        // dropped, and manual shrinks to {c} because d has no entry in the map.
        Set<String> knownIds = new HashSet<>();
        data.forEach(p->knownIds.add(p.getId()));
        HashMap<String,Double> newMap = new HashMap<>();
        map.forEach((id,pos)-> {
            if (knownIds.contains(id) || this.layout.manual.contains(id)) {
                newMap.put(id, pos);
            }
        });
        this.layout.manual.retainAll(map.keySet());
        return newMap;
    }

    public boolean containsOnlyKnownIds(Map<String, Double> map) {
        Set<String> knownIds = new HashSet<>();
        data.forEach(p->knownIds.add(p.getId()));
        // True for an empty map; one id that is neither a person nor manually placed makes it
        // false.
        return map.keySet().stream().allMatch(id->knownIds.contains(id) || this.layout.manual.contains(id));
    }

    public LocalDateTime getCreated() {
        return created;
    }
    public void setCreated(LocalDateTime created) {
        this.created = created;
    }

    public LocalDateTime getChanged() {
        return changed;
    }
    public void setChanged(LocalDateTime changed) {
        this.changed = changed;
    }

    /**
     * The format is chosen from the first non-blank character: '<' means legacy XML, anything else
     * is parsed as JSON.
     */
    public static FamilyTreeFile load(Path file) throws IOException {
        FamilyTreeFile familyTreeFile;
        String data;
        try {
           // Files.readString decodes UTF-8 and throws CharacterCodingException on malformed
           // bytes, which is wrapped in DataIoException.
           data = Files.readString(file).trim();
        } catch (java.nio.charset.CharacterCodingException e) {
            throw new DataIoException(e);
        }
        if (data.startsWith("<")) {
            try {
                familyTreeFile = xmlMapper.readValue(data, FamilyTreeFile.class);
            } catch (IOException ex) {
                try {
                    // A failed XML parse is retried once on the text run through
                    // DiagnoseXmlConverter; if that fails too, the error is wrapped.
                    familyTreeFile = xmlMapper.readValue(DiagnoseXmlConverter.transformDiagnoses(data), FamilyTreeFile.class);
                } catch (Exception e) {
                    throw new DataIoException(e);
                }
            }
            // the diagnoses of the old layout are written in the new one, not dropped
            familyTreeFile.data.forEach(Person::takeLegacyDiagnoses);
            // Overwrites the XML file with JSON written without a view, so every property is kept.
            // XML input returns here without the version check or the birth-group derivation that
            // JSON input gets.
            AtomicFileWriter.write(file, jsonMapper.writeValueAsBytes(familyTreeFile));
            return familyTreeFile;
        } else {
            try {
                familyTreeFile = jsonMapper.readValue(data, FamilyTreeFile.class);
            } catch (JsonProcessingException e) {
                throw new DataIoException(e);
            }
            // For the JSON text null, Jackson returns null instead of throwing.
            if (familyTreeFile == null) throw new DataIoException("Datei enthält nur null");
            // Dateien mit einer neueren Version als MAX_FORMAT_VERSION werden abgelehnt.
            if (familyTreeFile.formatVersion != null && familyTreeFile.formatVersion > MAX_FORMAT_VERSION) {
                // A missing version passes as old. Example: version 3 against MAX_FORMAT_VERSION 2
                // fails, and the exception carries the version and savedWith.
                throw new FormatVersionException(familyTreeFile.formatVersion, familyTreeFile.savedWith);
            }
            // Reparses the raw text, because identical and multipleSiblings are read from the tree
            // rather than from Person.
            deriveBirthGroups(data, familyTreeFile);
        }
        return familyTreeFile;
    }

    /**
     * Birthgroups aus multipleSiblings ableiten: mehrlinge werden zu je einer Gruppe
     * gesammelt.
     */
    private static void deriveBirthGroups(String data, FamilyTreeFile familyTreeFile) throws JsonProcessingException {

        JsonNode rootNode = jsonMapper.readTree(data);
        JsonNode itemNode = rootNode.get("item");
        Map<String, ZygoticData> sourceBirthGroupMap = new HashMap<>();
        if (null != itemNode && itemNode.isArray()) {
            for (JsonNode personNode: itemNode) {
                String ownId = personNode.path("id").asText();
                // Only persons with both fields count; a multipleSiblings value that is not an
                // array, or is an empty array, leaves ids empty and the person is skipped.
                if (personNode.has("identical") && personNode.has("multipleSiblings")) {

                    boolean hasIdentical = personNode.get("identical").asBoolean();
                    JsonNode multipleSiblingsNode = personNode.get("multipleSiblings");
                    Set<String> ids = new HashSet<>();
                    if (multipleSiblingsNode.isArray()) {
                        for (JsonNode idNode: multipleSiblingsNode) {
                            ids.add(idNode.asText());
                        }
                    }
                    if (ids.isEmpty()) continue;
                    // The own id is added after the emptiness check, so a list holding only the
                    // person's own id gives a one-member group.
                    ids.add(ownId);
                    YesNo isIdentical = hasIdentical ? YesNo.YES : YesNo.NA;
                    // With exactly two ids, both found in data and with different last names, the
                    // result is NO even when identical was true.
                    if (ids.size()==2) {
                        List<Person> twins = ids.stream().map(familyTreeFile.getDataById()::get).filter(Objects::nonNull).toList();
                        if (twins.size()==2 && !Objects.equals(twins.getFirst().getLastName(), twins.getLast().getLastName())) {
                            isIdentical=YesNo.NO;
                        }
                    }


                    ZygoticData zygoticData = new ZygoticData();
                    zygoticData.getZygoticClusters().add(new ZygoticData.ZygoticCluster (isIdentical, ids));
                    // The key is the sorted ids joined by commas, so siblings listing each other
                    // merge: a with [b] and b with [a] both give "a,b", and the later person's
                    // group replaces the earlier one.
                    sourceBirthGroupMap.put(ids.stream().sorted().collect(Collectors.joining(",")), zygoticData);
                }
            }
        }
        // Appended after any groups read from the file; each add rebuilds the index.
        sourceBirthGroupMap.values().forEach(familyTreeFile::addBirthGroup);
    }

    /**
     * Writes the controller's document to the path. A history entry is recorded only when the file
     * is missing or unreadable as too new, or when its export form differs from the document.
     */
    public static void save(String file, boolean askForId) {
        try {
            FamilyTreeFile familyTreeFile;
                familyTreeFile = DocumentController.getInstance().getDocument();
            if (!familyTreeFile.mergeFromFile(Path.of(file))) {
                FamilyTreeFile.recordChangeWithPrompt(askForId);
            }
            // Set just before writing so the version matches the data being saved.
            familyTreeFile.updateFormatVersion();
            // FileView leaves out the two autosave paths, which only AutosaveView writes.
            AtomicFileWriter.write(Path.of(file), jsonMapper.writerWithView(Views.FileView.class).writeValueAsBytes(familyTreeFile));
            // Runs only after the write succeeded, so the autosave survives a failed save.
            FamilyTreeFile.deleteAutosave(DocumentController.getInstance());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Löscht die Autosave-Datei des Controllers, sofern vorhanden, und setzt
     * ihren Pfad zurück.
     */
    public static void deleteAutosave(DocumentController documentController) {
        // The controller's version counter goes up even when there is no autosave path.
        var autosavePath = documentController.getPath();
        documentController.incrementVersion();
        if (null==autosavePath) {
            return;
        }

        try {
            Files.deleteIfExists(autosavePath);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
        // The cast selects the Path overload of setPath.
        documentController.setPath((Path) null);
    }

    /**
     * Setzt Format- und Programmversion und serialisiert das Dokument im
     * Autosave-Format.
     */
    public static String toJson(FamilyTreeFile document) throws JsonProcessingException {
        document.updateFormatVersion();
        // AutosaveView writes the file fields plus both autosave paths.
        return jsonMapper.writerWithView(Views.AutosaveView.class).writeValueAsString(document);
    }

public static boolean sameJson(String json1, String json2) {
    try {
        // Compares parsed trees, so whitespace and the order of object fields do not matter, while
        // array order does.
        return jsonMapper.readTree(json1).equals(jsonMapper.readTree(json2));
    } catch (JsonProcessingException e) {
        throw new RuntimeException(e);
    }
}

    /**
     * Änderungshistorie pflegen: neuen Eintrag mit Id und Snapshot anlegen
     *
     */
    public static void recordChangeWithPrompt(boolean withPrompt) {
        // Ist eine Id gefordert, wird sie ggf. per Dialog erfragt; sonst wird "???" eingetragen
        if (AppContext.getInstance().getSettings().isSaveHistory()) {
            // Falls back to the last stored id when no prompt is wanted or when the dialog is
            // cancelled, since showAndWait then returns empty.
            Optional<String> id = Optional.ofNullable(AppContext.getInstance().getOptionsStore().getLastId());
            if (withPrompt) {
                TextInputDialog dialog = new TextInputDialog(AppContext.getInstance().getOptionsStore().getLastId());
                dialog.setTitle(I18n.translate("action.save.request_id"));
                dialog.setHeaderText(I18n.translate("msg.prompt.enter_id"));
                dialog.setContentText(I18n.translate("label.auth.identifier"));
                dialog.initOwner(MainWindow.mainStage);
                // The dialog's window exists only once it is shown, so the logo is added in the
                // onShown handler.
                dialog.setOnShown(dialogEvent->( (Stage)( dialog.getDialogPane().getScene().getWindow())).getIcons().add(MainWindow.logo));
                id = dialog.showAndWait();
                // Only an id actually entered replaces the stored last id.
                id.ifPresent(userId->{AppContext.getInstance().getOptionsStore().setLastId(userId);});
            }
            // Can still be null if no id was ever stored; ChangeEntry then writes no id.
            String finalId = id.orElse(AppContext.getInstance().getOptionsStore().getLastId());

            DocumentController.getInstance().getDocument().recordChange(finalId);
        } else {
            // With history saving off, an entry is still recorded, with the placeholder id "???".
            DocumentController.getInstance().getDocument().recordChange("???");
        }
    }

    public static FamilyTreeFile fromJson(String json) throws IOException, ClassNotFoundException {
        // A null text gives an empty document; unlike load, no version check or birth-group
        // derivation runs here.
        if (null==json) return new FamilyTreeFile();
        FamilyTreeFile familyTreeFile = jsonMapper.readValue(json, FamilyTreeFile.class);
        return familyTreeFile;
    }

    /**
     * Serialisierung mit der {@link Views.ExportView}-Ansicht.
     */
    public static String toJsonForExport(FamilyTreeFile document) throws JsonProcessingException {
        // ExportView leaves out formatVersion, savedWith, changed and the autosave paths;
        // mergeFromFile and sameContentAs compare through it.
        return jsonMapper.writerWithView(Views.ExportView.class).writeValueAsString(document);
    }

    /**
     * Serialisierung ohne {@link Redactable}-Felder; Audit-Einträge und die
     * Snapshots der Änderungshistorie werden geschwärzt. Arbeitet auf einer
     * Kopie des Mappers, das Dokument bleibt unverändert.
     */
    public static String toRedactedJson(FamilyTreeFile document) throws JsonProcessingException {
        ObjectMapper redactedMapper = jsonMapper.copy();
        // Any member marked Redactable counts as ignored, which drops familyInfo from the output.
        redactedMapper.setAnnotationIntrospector(new JacksonAnnotationIntrospector() {
            @Override
            public boolean hasIgnoreMarker(AnnotatedMember m) {
                return m.hasAnnotation(Redactable.class) || super.hasIgnoreMarker(m);
            }
        });
        com.fasterxml.jackson.databind.module.SimpleModule redactionModule = new com.fasterxml.jackson.databind.module.SimpleModule();
        redactionModule.addSerializer(
                de.cydalin.stammbaum.data.io.snapshot.AuditRecord.class,
                new com.fasterxml.jackson.databind.JsonSerializer<>() {
                    @Override
                    public void serialize(
                            de.cydalin.stammbaum.data.io.snapshot.AuditRecord value, JsonGenerator gen, com.fasterxml.jackson.databind.SerializerProvider s) throws java.io.IOException {
                        gen.writeStartObject();
                        gen.writeStringField("entity", value.getEntityId());
                        gen.writeStringField("path", value.getPath());
                        gen.writeStringField("type", value.getType().name());
                        // A path on the redacted list masks both values fully. The path "PERSON"
                        // holds whole person records as JSON text, in which only the listed
                        // properties are masked. Values on any other path pass through unchanged.
                        if (RecordRedactor.isRedactedProperty(value.getPath())) {
                            gen.writeStringField(
                                    "oldValue", "<REDACTED>");
                            gen.writeStringField(
                                    "newValue", "<REDACTED>");
                        } else if ("PERSON".equals(value.getPath())) {
                            // Ganze Personensätze: nur die betroffenen Eigenschaften schwärzen
                            gen.writeStringField("oldValue",
                                    RecordRedactor.redactJsonString(value.getOldValue(),
                                            RecordRedactor.redactedProperties, "<REDACTED>"));
                            gen.writeStringField("newValue",
                                    RecordRedactor.redactJsonString(value.getNewValue(),
                                            RecordRedactor.redactedProperties, "<REDACTED>"));
                        } else {
                            gen.writeStringField("oldValue", value.getOldValue());
                            gen.writeStringField("newValue", value.getNewValue());
                        }
                        gen.writeEndObject();
                    }
                });
        redactionModule.addSerializer(ChangeEntry.class,
                new com.fasterxml.jackson.databind.JsonSerializer<>() {
                    @Override
                    public void serialize(
                            ChangeEntry value, JsonGenerator gen,
                            com.fasterxml.jackson.databind.SerializerProvider s) throws java.io.IOException {
                        gen.writeStartObject();
                        gen.writeObjectField("dateTime", value.getDateTime());
                        if (value.id != null) {
                            gen.writeStringField("id", value.id);
                        }
                        if (value.audit != null) {
                            gen.writeObjectField("audit", value.audit);
                        }
                        // Snapshot entpacken, schwärzen und wieder packen
                        try {
                            // The snapshot is decompressed, its info entry cleared and the listed
                            // properties masked, then compressed again. Any failure writes
                            // ERROR_REDACTING for that entry instead of aborting the whole output.
                            String snap = SnapshotDiffer.decompress(value.snapshot);
                            var node = (com.fasterxml.jackson.databind.node.ObjectNode) jsonMapper.readTree(snap);
                            node.set("info", null); // familyInfo-Blob entfernen (wie im Hauptdokument)
                            RecordRedactor.redactJson(node, null,
                                    RecordRedactor.redactedProperties, "<REDACTED>");
                            gen.writeStringField("snapshot", SnapshotDiffer
                                    .compress(jsonMapper.writeValueAsString(node)));
                        } catch (Exception ex) {
                            gen.writeStringField("snapshot", "ERROR_REDACTING");
                        }
                        gen.writeEndObject();
                    }
                });
        redactedMapper.registerModule(redactionModule);
        return redactedMapper.writeValueAsString(document);
    }

    /**
     * Wählt die niedrigste ausreichende Formatversion: 2, sobald eine Person
     * Notizen, Gene oder einen nicht ganzzahligen PRS-z-Score hat, sonst
     * {@link #BASE_FORMAT_VERSION}. Vermerkt außerdem die Programmversion.
     */
    void updateFormatVersion() {
        // One qualifying person is enough. Example: a z-score of 1.5 casts to 1 and differs, so
        // the version is 2; 2.0 casts to 2 and matches, so it forces nothing. Empty data gives
        // BASE_FORMAT_VERSION.
        formatVersion = data.stream().anyMatch(person ->
                !person.getNotes().isEmpty() || !person.getClinicalData().getGeneList().isEmpty() ||
                        person.getRiskProfile().getPrsBcZScore() != (int) person.getRiskProfile().getPrsBcZScore() ||
                        person.getRiskProfile().getPrsOcZScore() != (int) person.getRiskProfile().getPrsOcZScore())
                ? 2
                : BASE_FORMAT_VERSION;
        savedWith = AboutWindow.getAppVersion();
    }

    /**
     * Returns true when the file on disk has the same export content as this document. Returns
     * false for a blank path, a missing file or a too-new version. This document is not modified;
     * loading an XML file here rewrites that file as JSON.
     */
    public boolean mergeFromFile(Path currentFile) {
        try {
            if (!currentFile.toString().isBlank() && currentFile.toFile().exists()) {
                FamilyTreeFile source = FamilyTreeFile.load(currentFile);

                // If the source's positions include ids unknown to its own data and manual set,
                // its decisions, manual set and positions are replaced by copies of this
                // document's before filtering.
                if (null!=source.getGraphContainer() && !source.containsOnlyKnownIds(source.getGraphContainer())) {
                    // Layout und Positionen des aktuellen Dokuments übernehmen
                    source.layout.decisions.clear();
                    source.layout.decisions.putAll(this.layout.decisions);
                    source.layout.manual.clear();
                    source.layout.manual.addAll(this.layout.manual);
                    source.setGraphContainer(new HashMap<>(this.graphContainer));
                }
                // Drops positions of unknown ids and trims the source's manual set, as described
                // in filterGraphContainer.
                source.setGraphContainer(source.filterGraphContainer(source.getGraphContainer()));

                // Converts the object-form reduction entries so they are part of the compared
                // export.
                source.applyReduction();
                return sameContentAs(toJsonForExport(source));
            }
        } catch (FormatVersionException ex) {
            return false; // neuere Formatversion: gilt als nicht gleich
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
        return false;
    }

    public boolean sameContentAs(String json) {
        try {
            return sameJson(json, toJsonForExport(this));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Replaces the collection only; birth groups, their index and the layout are not touched.
     */
    public void setData(Collection<Person> data) {
        this.data = data;
    }

    // ========== Nutzer-Entscheidungen und Layout ==========

    /**
     * Nutzer-Entscheidungen zu Mehrlingen und manuell platzierte Knoten.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Layout {
        /**
         * Sorted sets are written as arrays in a fixed order, which keeps the sameJson comparison
         * stable, since array order counts there.
         */
        @JsonProperty("manual")
        @JsonInclude(JsonInclude.Include.NON_EMPTY)
        private SortedSet<String> manual = new TreeSet<>();

        /**
         * Entscheidungen des Benutzers zu Mehrlingen: Id -> als eineiig
         * markierte Personen.
         */
        @JsonProperty("decisions")
        @JsonInclude(JsonInclude.Include.NON_EMPTY)
        private SortedMap<String, SortedSet<String>> decisions = new TreeMap<>();

        public SortedSet<String> getManual() {
            return manual;
        }

        public Set<String> getDecision(String multipleSiblingsId) {
            // A missing id yields an immutable empty set.
            return decisions.getOrDefault(multipleSiblingsId, Collections.emptySortedSet());
        }

        /** Entscheidung setzen; eine leere Entscheidung entfernt den Eintrag. */
        public void setDecision(String multipleSiblingsId, Set<String> mutuallyIdentical) {
            if (mutuallyIdentical.isEmpty()) {
                decisions.remove(multipleSiblingsId);
            } else {
                // Stored as a sorted copy, so later changes to the caller's set have no effect.
                decisions.put(multipleSiblingsId, new TreeSet<>(mutuallyIdentical));
            }
        }

        boolean isEmpty() {
            return manual.isEmpty() && decisions.isEmpty();
        }

        /**
         * Filter für {@link JsonInclude.Include#CUSTOM}: ein fehlendes oder
         * leeres Layout wird nicht geschrieben.
         */
        static class EmptyLayoutFilter {
            @Override
            public boolean equals(Object obj) {
                // Jackson calls equals on this filter with the property value and omits the
                // property when the result is true: here for null or an empty layout.
                return obj == null || (obj instanceof Layout layout && layout.isEmpty());
            }

            @Override
            public int hashCode() {
                return 0;
            }
        }
    }


    /**
     * Ein Eintrag der Änderungshistorie: Zeitpunkt, Id (falls vorhanden), ein
     * komprimierter Snapshot des Dokumentstands sowie die gesammelten
     * Audit-Einträge.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ChangeEntry {
        /**
         * Omitted from JSON when null or empty.
         */
        @JsonInclude(JsonInclude.Include.NON_EMPTY)
        @JsonProperty("id")
        private String id;

        @JsonProperty("dateTime")
        private final LocalDateTime changeDate = LocalDateTime.now();

        /**
         * Compressed by SnapshotDiffer; getSnapshotJson decompresses it on demand.
         */
        @JsonInclude(value = JsonInclude.Include.NON_NULL)
        @JsonProperty("snapshot")
        String snapshot;

        @JsonInclude(value = JsonInclude.Include.NON_NULL)
        @JsonProperty("audit")
        private List<AuditBatch> audit;

        /**
         * Used when Jackson reads an entry, so reading never reaches the public constructor and
         * never touches the controller.
         */
        private ChangeEntry() {
        }

        public ChangeEntry(String id) {
            this.id = id;
            try {
                // The controller's title holds the state saved by the last commitState, so this
                // stores the document as of the previous commit. It must run before commitState
                // below, or it would capture the current state instead.
                this.snapshot = SnapshotDiffer.compress(DocumentController.getInstance().getTitle());
            } catch (IOException e) {
                throw new RuntimeException(e);
            }

            // Pending audit batches are copied and then cleared in the controller, so each batch
            // goes into only one entry.
            this.audit = new ArrayList<>(DocumentController.getInstance().getSnapshots());
            DocumentController.getInstance().getSnapshots().clear();

            // Stores the current state as the base for the next entry.
            commitState();
        }


        public LocalDateTime getDateTime() {
            return this.changeDate;
        }

        public List<AuditBatch> getAudit() {
            return audit;
        }

        /**
         * JsonIgnore keeps this derived value from being written as a property.
         */
        @JsonIgnore
        public String getSnapshotJson() {
            try {
                return SnapshotDiffer.decompress(snapshot);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Merkt sich den aktuellen Dokumentstand im Controller als Basis für
         * kommende {@link #snapshotOf(DocumentController)}-Vergleiche.
         */
        public static void commitState() {
            DocumentController.getInstance().setTitle(currentSnapshot());
        }

        /**
         * Aktuelles Dokument als JSON, ohne
         *
         * <ul>
         * <li>die Historie-Liste selbst</li>
         * <li>Erstell- und Änderungszeitpunkt</li>
         * </ul>
         */
        public static String currentSnapshot() {
            return snapshotOf(DocumentController.getInstance());
        }

        /** wie {@link #currentSnapshot()}, jedoch für das Dokument des übergebenen Controllers. */
        public static String snapshotOf(DocumentController controller) {
            try {
                // Serialized without a view, so all properties count. History and both timestamps
                // are removed so that recording an entry or updating the times does not by itself
                // change the snapshot.
                var documentTree = jsonMapper.valueToTree(controller.getDocument());
                if (documentTree instanceof com.fasterxml.jackson.databind.node.ObjectNode objectNode) {
                    objectNode.remove("changeHistory");
                    objectNode.remove("created");
                    objectNode.remove("changed");
                }
                return jsonMapper.writeValueAsString(documentTree);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public String toString() {
            // Produces the formatted date, followed by ", " and the id when one is set.
            return this.changeDate.format(DateFormats.DATE_TIME_FORMAT) + (id != null ? ", " + id : "");
        }
    }


    /**
     * View inclusion follows subclassing: a FullView field is written under all four views, a
     * FileView field under FileView and AutosaveView, and an AutosaveView field under that view
     * alone.
     */
    public class Views {
        public static class FullView {

        }

        /** Normales Datei-Format. */
        public static class FileView extends FullView {
        }

        /** Export-Format. */
        public static class ExportView extends FullView {
        }

        /** Autosave-Format: Datei-Format plus Autosave-Pfade. */
        public static class AutosaveView  extends FileView {
        }
    }

}
