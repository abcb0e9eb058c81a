package de.cydalin.stammbaum.controller;

import de.cydalin.stammbaum.data.drawing.TreeBuilder;
import de.cydalin.stammbaum.data.io.ExternalRecord;
import de.cydalin.stammbaum.data.io.FamilyTreeFile;
import de.cydalin.stammbaum.data.io.snapshot.AuditBatch;
import de.cydalin.stammbaum.data.model.Person;
import de.cydalin.stammbaum.data.model.PosAlgo;
import de.cydalin.stammbaum.gui.fx.form.richtext.RichTextEditor;

import java.io.File;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.text.Text;

/**
 * Hält den Zustand eines geöffneten Dokuments (Personen, Auswahl, Darstellung).
 */
public class DocumentController {

    /**
     * Ids start at 1; loadDocument moves the counter past the highest id that was loaded.
     */
    private final AtomicInteger idCounter = new AtomicInteger(1);
    private final Map<String, Person> persons = new HashMap<>();
    /**
     * This is a cache of persons sorted by id; it is set to null on every change and rebuilt
     * lazily in getDocument.
     */
    private List<Person> sortedPersons;
    private FamilyTreeFile document = new FamilyTreeFile();
    private TreeBuilder treeBuilder;
    private Person selectedPerson = null;
    private final List<String> selectionHistory = new ArrayList<>();
    private PosAlgo posAlgo = AppContext.getInstance().getSettings().getPosAlgo();
    /**
     * This reads the settings value directly and calls name() on it, so it throws if no position
     * algorithm is set, even though the constructor guards against null.
     */
    private final ObjectProperty<String> posAlgoName = new SimpleObjectProperty<>(AppContext.getInstance().getSettings().getPosAlgo().name());
    
    private final Text createdText = new Text();
    private final Text modifiedText = new Text();
    private final ObjectProperty<Boolean> toggleState = new SimpleObjectProperty<>(false);
    private final ObjectProperty<Path> documentPath = new SimpleObjectProperty<>(Path.of(""));
    private Path path;
    private int version = 0;
    private final UndoManager.UndoState undoManager = new UndoManager.UndoState();
    private RichTextEditor richTextEditor;
    private ExternalRecord importSource;
    // Änderungstagebuch und Snapshot-Liste der geöffneten Datei.
    private final ObservableList<FamilyTreeFile.ChangeEntry> entries = FXCollections.observableArrayList();
    private final ObservableList<AuditBatch> snapshots = FXCollections.observableArrayList();
    private String title;
    // Ausstehender Schlüssel, der nur einmal abgeholt werden kann (siehe takePendingKey).
    private String pendingKey;

    /**
     * Der Titel des Dokuments
     *
     * @return Titel des Dokuments
     */
    public String getTitle() {
        return title;
    }

    /**
     * Setzt den Titel des Dokuments
     *
     * @param title Titel des Dokuments
     */
    public void setTitle(final String title) {
        this.title = title;
    }

    /** Setzt den ausstehenden Schlüssel. */
    public void setPendingKey(final String pendingKey) {
        this.pendingKey = pendingKey;
    }

    /** Liefert den ausstehenden Schlüssel einmalig und löscht ihn anschließend. */
    public String takePendingKey() {
        // Taking the key also clears it, so a second call returns null.
        final String key = pendingKey;
        pendingKey = null;
        return key;
    }

    /** Die Snapshot-Liste der geöffneten Datei. */
    public ObservableList<AuditBatch> getSnapshots() {
        return snapshots;
    }

    /** Das Änderungstagebuch der geöffneten Datei. */
    public ObservableList<FamilyTreeFile.ChangeEntry> getEntries() {
        return entries;
    }

    public List<File> files = new ArrayList<>();

    // Der Pfad, an der Datei gespeichert wird
    public ObjectProperty<Path> getDocumentPath() {
        return documentPath;
    }

    public Path getPath() {
        return path;
    }

    public void setPath(Path path) {
        this.path = path;
    }

    /**
     * Lesen der Versionsnummer
     *
     * @return Versionsnummer
     */
    public int getVersion() {
        return version;
    }

    /**
     * Inkrementieren der Versionsnummer
     *
     * @return neue Versionsnummer
     */
    public int incrementVersion() {
        return ++version;
    }

    public RichTextEditor getRichTextEditor() {
        if (richTextEditor == null) {
            richTextEditor = new RichTextEditor();
        }
        return richTextEditor;
    }

    /**
     * Liste der Dateien
     *
     * @return Liste der Dateien
     */
    public List<File> getFiles() {
        return files;
    }

    public UndoManager.UndoState getUndoManager() {
        return undoManager;
    }

    // Liefert standardmäßig den Kontext des aktiven Tabs; austauschbar über setInstanceSupplier
    private static Supplier<DocumentController> instanceSupplier = () -> AppContext.getInstance().getCurrentContext();

    public static DocumentController getInstance() {
        return instanceSupplier.get();
    }

    public static void setInstanceSupplier(Supplier<DocumentController> supplier) {
        instanceSupplier = supplier;
    }

    /** Runs the action with getInstance answering the given controller, e.g. that of a tab not shown. */
    public static void runFor(DocumentController controller, Runnable action) {
        Supplier<DocumentController> shown = instanceSupplier;
        instanceSupplier = () -> controller;
        try {
            action.run();
        } finally {
            instanceSupplier = shown;
        }
    }

    public DocumentController() {
        // The constructor then copies the algorithm from the settings again, only if it is not
        // null, and this also updates posAlgoName.
        Optional.ofNullable(AppContext.getInstance().getSettings().getPosAlgo()).ifPresent(this::setPosAlgo);
    }

    public void loadDocument(FamilyTreeFile loadedDocument) {
        document = loadedDocument;
        // The document fields must be set before the person map is cleared and refilled; the order
        // of the remaining steps inside this method does not otherwise matter.
        entries.setAll(document.getChangeEntries());
        createdText.setText(document.getCreated().format(DateFormats.DATE_TIME_FORMAT));
        modifiedText.setText(document.getChanged().format(DateFormats.DATE_TIME_FORMAT));
        persons.clear();
        sortedPersons = null;
        idCounter.set(1);
        selectedPerson = null;
        this.persons.putAll(loadedDocument.getDataById());
        // afterLoad runs on every person before restoreReduction.
        loadedDocument.getDataById().values().forEach(Person::afterLoad);
        loadedDocument.restoreReduction();
        // Every id must parse as an integer, or a NumberFormatException is thrown. With ids "1",
        // "4" and "7" the next id is 8; with no persons it is 1.
        idCounter.set(loadedDocument.getDataById().values().stream().map(Person::getId).mapToInt(Integer::parseInt).max().orElse(0)+1);
    }

    public void markModified(){
        if(document != null){
            document.setChanged(LocalDateTime.now());
            createdText.setText(document.getCreated().format(DateFormats.DATE_TIME_FORMAT));
            modifiedText.setText(document.getChanged().format(DateFormats.DATE_TIME_FORMAT));
        }
    }

    public FamilyTreeFile getDocument(){
        if(document != null){
            if( sortedPersons == null) {
                // Ids are compared as strings, so "10" sorts before "9".
                sortedPersons = persons.values().stream().sorted(Comparator.comparing(Person::getId)).toList();
            }
            document.setData(sortedPersons);
        }
        return document;
    }

    public void selectPerson(String id){
        selectedPerson = persons.get(id);
        // A person is appended only when it differs from the last entry, so selecting the same
        // person twice adds only one entry.
        if(selectedPerson != null && (selectionHistory.isEmpty() || !Objects.equals(selectionHistory.getLast(),selectedPerson.getId())) ){
            selectionHistory.add(selectedPerson.getId());
        }
        // Ids of persons that have since been removed are dropped from the history.
        selectionHistory.removeIf(sid-> persons.get(sid) == null);
    }

    public Person lastSelectedPerson(){
        selectionHistory.removeIf(sid-> persons.get(sid) == null);
        if (selectionHistory.isEmpty()) {
            return null;
        }
        // This returns the most recent entry, which is usually the person who is currently
        // selected; the entry is not removed.
        return persons.get(selectionHistory.getLast());
    }

    public Person getSelectedPerson(){
        return selectedPerson;
    }

    // Vergibt die nächste freie Id
    public int nextId() {
        // getAndIncrement hands out each id once, even if callers run concurrently.
        return idCounter.getAndIncrement();
    }

    public int currentId() {
        return idCounter.get();
    }

    public TreeBuilder getTreeBuilder() {
        return treeBuilder;
    }

    public void setTreeBuilder(TreeBuilder treeBuilder) {
        this.treeBuilder = treeBuilder;
    }

    /**
     * The set of all {@link Person} instances in the document that are not hidden.
     *
     * @return set of all visible persons of the document
     */
    public Collection<Person> getVisiblePersons() {
        // A new set is built on every call, so changing it does not change the document.
        return persons.values().stream().filter(Predicate.not(Person::isReduced)).collect(Collectors.toSet());
    }

    /**
     * The set of all {@link Person} instances in the document.
     *
     * @return set of all persons of the document
     */
    public Collection<Person> getAllPersons() {
        return persons.values().stream().collect(Collectors.toSet());
    }

    public Person getPerson(String id){
        return persons.get(id);
    }

    /**
     * Removes {@link Person} from the collection.
     *
     * @param id Unique document-wide id of the {@link Person} record.
     */
    public void removePerson(String id) {
        persons.remove(id);
        // The person is removed from the map only; ids may remain in selectionHistory until the
        // next selection or lastSelectedPerson call.
        sortedPersons = null; // trigger a refresh in getDocument
    }
    
    public void addPerson(Person person){
        // A person with an id that already exists replaces the earlier entry.
        persons.put(person.getId(), person);
        sortedPersons = null; // trigger a refresh in getDocument
    }

    public Text getCreatedText() {
        return createdText;
    }

    public Text getModifiedText() {
        return modifiedText;
    }

    public PosAlgo getPosAlgo(){
        return posAlgo;
    }

    public void setPosAlgo(PosAlgo posAlgo){
        this.posAlgo = posAlgo;
        // The name property is updated before the relayout, so listeners see the new name first.
        posAlgoName.set(getPosAlgo().name());
        if(treeBuilder != null)
            treeBuilder.refresh();
    }

    public ObjectProperty<String> getPosAlgoName(){
        return posAlgoName;
    }

    public ObjectProperty<Boolean> getToggleStateProperty() {
        return toggleState;
    }

    public void toggle() {
        toggleState.set(!toggleState.get());
        if(treeBuilder != null)
            treeBuilder.getDrawing().paint();
    }

    /** Setzt oder löscht die Herkunft eines importierten Datensatzes (null löscht sie). */
    public void setImportSource(ExternalRecord importSource) {
        this.importSource = importSource;
    }

    /** Herkunft des importierten Datensatzes im geöffneten Dokument - leer, wenn keine gesetzt ist. */
    public Optional<ExternalRecord> getImportSource() {
        return Optional.ofNullable(importSource);
    }}
