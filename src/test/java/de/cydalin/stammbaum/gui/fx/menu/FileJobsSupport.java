package de.cydalin.stammbaum.gui.fx.menu;

import de.cydalin.stammbaum.controller.DocumentController;
import de.cydalin.stammbaum.data.model.Gender;
import de.cydalin.stammbaum.data.model.Person;
import de.cydalin.stammbaum.data.model.ZygoticData;
import de.cydalin.stammbaum.data.model.fbrek.Diagnose.DiagnoseId;
import de.cydalin.stammbaum.data.model.fbrek.risk.YesNo;
import de.cydalin.stammbaum.gui.fx.MainWindow;
import de.cydalin.stammbaum.gui.fx.TreeWindowFixture;

import java.io.File;
import java.time.LocalDate;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Set;

import org.junit.jupiter.api.extension.AfterEachCallback;
import org.junit.jupiter.api.extension.BeforeEachCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

/**
 * For the File menu jobs: the main window behind the licence gate (TreeWindowFixture) with the
 * native file chooser, a host these machines lack, answered from a queue of files; and a tree of
 * three generations with diagnoses and twins. {@code @ExtendWith(FileJobsSupport.class)} opens the
 * window before each test and closes it after.
 */
public final class FileJobsSupport implements BeforeEachCallback, AfterEachCallback {

    /** The files the next chooser dialogs return, in order (empty: cancelled). */
    public static final Deque<File> chosen = new ArrayDeque<>();
    /**
     * The chooser that open() replaced. close() puts it back, so MainWindow.fileChooser is the
     * same after a test as before it.
     */
    private static FileChooserWrapper previousChooser;

    private FileJobsSupport() {
    }

    @Override
    public void beforeEach(ExtensionContext context) throws Exception {
        open();
    }

    @Override
    public void afterEach(ExtensionContext context) throws Exception {
        close();
    }

    /**
     * The tree window opens first because the stub's owner is TreeWindowFixture.stage. The queue
     * is cleared so files a test queued but never used do not reach the next test.
     */
    public static void open() throws Exception {
        TreeWindowFixture.open();
        de.cydalin.stammbaum.FxTestSupport.runFx(() -> {
            previousChooser = MainWindow.fileChooser;
            chosen.clear();
            MainWindow.fileChooser = new FileChooserWrapper(TreeWindowFixture.stage) {
                @Override
                public File openFileDialog(String title, ExtFilter... extFilters) {
                    // An empty queue polls null, so a dialog with nothing queued acts as a cancel
                    // instead of blocking.
                    File file = chosen.poll();
                    if (file != null) {
                        // Only a real pick updates the wrapper's selected file and directory. A
                        // cancel leaves them as they were.
                        setSelectedFileAndDirectory(file);
                    }
                    return file;
                }

                @Override
                public File saveFileDialogWithSuffix(FileType type, String... suffixes) {
                    File file = chosen.poll();
                    // Only ".sav" targets are persisted as the selected file. Any other save
                    // returns the file without that step.
                    if (file != null && file.toString().endsWith(".sav")) {
                        setSelectedFileAndPersist(file);
                    }
                    return file;
                }
            };
        });
    }

    /** File › New with that name, then the family of {@link #buildFamily()} in it. */
    public static void newFamily(String name) throws Exception {
        // Both steps run in one FX task, so buildFamily finds the root person of the tree that was
        // just created.
        de.cydalin.stammbaum.FxTestSupport.runFx(() -> {
            TreeWindowFixture.newTree(name);
            buildFamily();
        });
    }

    public static void close() throws Exception {
        // The stub is still installed while the window closes, so any chooser call made during
        // closing reads the queue.
        TreeWindowFixture.close();
        MainWindow.fileChooser = previousChooser;
    }

    /**
     * Grandparents Karl and Eva (breast cancer at 48), their daughter Lea (index, ovarian cancer
     * at 52) with her husband Paul, and Lea's identical twins Tom and Tim and daughter Mia.
     */
    public static void buildFamily() {
        // This must run on the FX thread. The result is seven persons: Karl, Eva, Lea, Paul, Tom,
        // Tim and Mia. The tests count on that number.
        DocumentController doc = DocumentController.getInstance();
        // the new tree's root person becomes Lea; parents made by the settings' auto-generation go
        Person lea = doc.getAllPersons().stream().filter(Person::isRoot).findFirst().orElseThrow();
        // The ids are collected into a list first, so removePerson does not run while the persons
        // are being streamed.
        doc.getAllPersons().stream().filter(p -> !p.isRoot()).map(Person::getId).toList().forEach(doc::removePerson);
        // The parent links are copied first for the same reason: removeParent changes the
        // collection being read.
        lea.getParents().stream().toList().forEach(lea::removeParent);
        Person karl = person("Karl Muster", Gender.MALE, -1, 1940);
        Person eva = person("Eva Muster", Gender.FEMALE, -1, 1942);
        karl.addPartner(eva);
        // The tests read the value 48 back after saving and after import.
        eva.getMedical().addDiagnose(DiagnoseId.BC1, 48, true);
        // The tests expect a death age of 70 after a round trip.
        eva.getDeath().setDeath(true);
        eva.getDeath().setDeathAge(70);
        lea.setName("Lea Muster");
        lea.setBirthDate(LocalDate.of(1968, 5, 17));
        lea.addParent(karl);
        lea.addParent(eva);
        lea.getMedical().addDiagnose(DiagnoseId.OC, 52, true);
        // The import tests find Lea again through this flag.
        lea.setIndex(true);
        // Generations here: grandparents -1, Lea's husband 0, children 1.
        Person paul = person("Paul Berg", Gender.MALE, 0, 1966);
        lea.addPartner(paul);
        Person tom = person("Tom Berg", Gender.MALE, 1, 1995);
        Person tim = person("Tim Berg", Gender.MALE, 1, 1995);
        Person mia = person("Mia Berg", Gender.FEMALE, 1, 1998);
        for (Person child : new Person[]{tom, tim, mia}) {
            child.addParent(lea);
            child.addParent(paul);
        }
        // Only Tom and Tim share a cluster, marked YES. Mia stays outside it.
        ZygoticData twins = new ZygoticData();
        twins.getZygoticClusters().add(new ZygoticData.ZygoticCluster(YesNo.YES, Set.of(tom.getId(), tim.getId())));
        doc.getDocument().addBirthGroup(twins);
        // The refresh comes after every edit, so the view shows the finished family once.
        doc.getTreeBuilder().refresh();
    }

    /**
     * Every birth date is 17 May of the given year. Only the year varies between persons.
     */
    public static Person person(String name, Gender gender, int generation, int year) {
        Person person = Person.create();
        person.setName(name);
        person.setGender(gender);
        person.setGeneration(generation);
        person.setBirthDate(LocalDate.of(year, 5, 17));
        return person;
    }
}
