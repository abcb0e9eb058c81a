/*
 * Holds one person from a Pligu tree file. Jackson's XML module copies each XML attribute into the
 * private field whose annotation gives that attribute's localName. Callers then read the values
 * back through accessor methods. The fields cover identity and layout in the tree, diagnoses, gene
 * test and mutation entries, reproductive, lifestyle and surgery data, PRS values, ICD codes and
 * family links. There are no setters and no logic, so the object only carries parsed values to
 * whoever reads them.
 */
package de.cydalin.stammbaum.data.io.pligu;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

/**
 * No constructor is declared, so Java supplies the public no-argument one that Jackson uses to
 * create the instance before it assigns the annotated private fields by reflection. Adding a
 * constructor with parameters without keeping a no-argument one would break that path.
 */
public class PliguPerson {

    // Properties in tree

    @JacksonXmlProperty(isAttribute = true, localName = "ID")
    private int id;
    /**
     * Each localName must match the XML attribute text exactly, including case, and the file mixes
     * styles such as "Vorname", "dcisalter" and "OCuse1". A Java field can be renamed freely, but
     * changing a localName string stops existing files from filling that field.
     */
    @JacksonXmlProperty(isAttribute = true, localName = "Vorname")
    private String vorName;
    @JacksonXmlProperty(isAttribute = true, localName = "Nachname")
    private String nachName;
    /**
     * Only this String and the alcohol field name a custom deserializer; all other attributes use
     * Jackson's default conversion. An empty Geburtsname may therefore come out differently from
     * an empty value in another String field such as Vorname.
     */
    @JacksonXmlProperty(isAttribute = true, localName = "Geburtsname")
    @JsonDeserialize(using = EmptyStringAsNullDeserializer.class)
    private String geburtsName;
    /**
     * The birth date is kept as the raw attribute text; nothing here parses or checks it, so
     * whatever format the file uses reaches callers unchanged.
     */
    @JacksonXmlProperty(isAttribute = true, localName = "Geburtsdatum")
    private String geburtsdatum;
    /**
     * An absent attribute leaves an int field at 0 and a boolean field at false, while an absent
     * String field stays null. Callers therefore cannot tell a missing primitive attribute from an
     * explicit 0 or false.
     */
    @JacksonXmlProperty(isAttribute = true, localName = "festgelegtesAlter")
    private int festgelegtesAlter;
    @JacksonXmlProperty(isAttribute = true, localName = "Todesalter")
    private int todesalter;
    @JacksonXmlProperty(isAttribute = true, localName = "eineiig")
    private boolean eineiig;
    /**
     * This localName and several below, such as "EierstöckeEinseitig", "FünfJahreHormonErsatz" and
     * "PräparatArt", contain non-ASCII letters, while the field names use ae, oe and ue spellings.
     * The source must be compiled with an encoding that keeps these characters, or these
     * attributes will no longer match.
     */
    @JacksonXmlProperty(isAttribute = true, localName = "istmännlich")
    private boolean istMaennlich;
    @JacksonXmlProperty(isAttribute = true, localName = "Status")
    private int status;
    @JacksonXmlProperty(isAttribute = true, localName = "Generation")
    private int generation;
    @JacksonXmlProperty(isAttribute = true, localName = "PositionInGeneration")
    private int positionInGeneration;
    @JacksonXmlProperty(isAttribute = true, localName = "isttot")
    private boolean istTot;
    @JacksonXmlProperty(isAttribute = true, localName = "inDatenbankSpeichern")
    private boolean inDatenbankSpeichern;
    @JacksonXmlProperty(isAttribute = true, localName = "inDatenbankBekannt")
    private boolean inDatenbankBekannt;
    @JacksonXmlProperty(isAttribute = true, localName = "indexPerson")
    private boolean indexPerson;
    /**
     * The coordinates are ints read as they stand; nothing here relates them to Generation or
     * PositionInGeneration.
     */
    @JacksonXmlProperty(isAttribute = true, localName = "x")
    private int x;
    @JacksonXmlProperty(isAttribute = true, localName = "y")
    private int y;

    // Diseases
    @JacksonXmlProperty(isAttribute = true, localName = "BrCaDiag")
    private int brCaDiag;
    /**
     * Each diagnosis field is an int, so a missing attribute reads as 0; what the numbers mean is
     * left to the code that reads them.
     */
    @JacksonXmlProperty(isAttribute = true, localName = "BrCa2Diag")
    private int brCa2Diag;
    @JacksonXmlProperty(isAttribute = true, localName = "dcisalter")
    private int dcisAlter;
    @JacksonXmlProperty(isAttribute = true, localName = "dcisalterkontralateral")
    private int dcisAlterKontralateral;
    @JacksonXmlProperty(isAttribute = true, localName = "OvCaDiag")
    private int ovCaDiag;
    @JacksonXmlProperty(isAttribute = true, localName = "ProCaDiag")
    private int proCaDiag;
    @JacksonXmlProperty(isAttribute = true, localName = "PanCaDiag")
    private int panCaDiag;
    @JacksonXmlProperty(isAttribute = true, localName = "DarmCaDiag")
    private int darmCaDiag;
    /**
     * Gene test results are kept as Strings, so their values pass through as text. An absent
     * attribute gives null here, unlike the int diagnosis fields above, which give 0.
     */
    @JacksonXmlProperty(isAttribute = true, localName = "brca1test")
    private String brca1Test;
    @JacksonXmlProperty(isAttribute = true, localName = "brca2test")
    private String brca2Test;
    @JacksonXmlProperty(isAttribute = true, localName = "atmtest")
    private String atmTest;
    @JacksonXmlProperty(isAttribute = true, localName = "bard1test")
    private String bard1Test;
    @JacksonXmlProperty(isAttribute = true, localName = "brip1test")
    private String brip1Test;
    @JacksonXmlProperty(isAttribute = true, localName = "chek2test")
    private String chek2Test;
    @JacksonXmlProperty(isAttribute = true, localName = "palb2test")
    private String palb2Test;
    @JacksonXmlProperty(isAttribute = true, localName = "rad51ctest")
    private String rad51cTest;
    @JacksonXmlProperty(isAttribute = true, localName = "rad51dtest")
    private String rad51dTest;


    /**
     * Mutation entries match the test entries above only by naming. Nothing here links a gene's
     * test to its mutation, so callers must read both and keep them consistent.
     */
    @JacksonXmlProperty(isAttribute = true, localName = "brca1mut")
    private String brca1Mut;
    @JacksonXmlProperty(isAttribute = true, localName = "brca2mut")
    private String brca2Mut;
    @JacksonXmlProperty(isAttribute = true, localName = "atmmut")
    private String atmMut;
    @JacksonXmlProperty(isAttribute = true, localName = "bard1mut")
    private String bard1Mut;
    @JacksonXmlProperty(isAttribute = true, localName = "brip1mut")
    private String brip1Mut;
    @JacksonXmlProperty(isAttribute = true, localName = "chek2mut")
    private String chek2Mut;
    @JacksonXmlProperty(isAttribute = true, localName = "palb2mut")
    private String palb2Mut;
    @JacksonXmlProperty(isAttribute = true, localName = "rad51cmut")
    private String rad51cMut;
    @JacksonXmlProperty(isAttribute = true, localName = "rad51dmut")
    private String rad51dMut;

    /**
     * The pregnancy count, menarche, active days and first live birth are ints, each 0 when its
     * attribute is absent.
     */
    @JacksonXmlProperty(isAttribute = true, localName = "schwangerschaften")
    private int schwangerschaften;
    @JacksonXmlProperty(isAttribute = true, localName = "menarche")
    private int menarche;
    @JacksonXmlProperty(isAttribute = true, localName = "aktivtage")
    private int aktivtage;
    @JacksonXmlProperty(isAttribute = true, localName = "firstlivebirth")
    private int firstLiveBirth;

    /**
     * The three OCuse values are independent Strings; none is checked against another.
     */
    @JacksonXmlProperty(isAttribute = true, localName = "OCuse1")
    private String oCuse1;
    @JacksonXmlProperty(isAttribute = true, localName = "OCuse2")
    private String oCuse2;
    @JacksonXmlProperty(isAttribute = true, localName = "OCuse3")
    private String oCuse3;

    /**
     * BMI is read as a String, while Height, Gewicht and Gewichtmit20 are ints. A caller needing a
     * number must convert it and handle null when the attribute is missing.
     */
    @JacksonXmlProperty(isAttribute = true, localName = "BMI")
    private String bmi;
    /**
     * This is a primitive double, so an absent attribute leaves 0.0. When the attribute is
     * present, CommaDoubleDeserializer converts it instead of Jackson's default number handling.
     */
    @JacksonXmlProperty(isAttribute = true, localName = "Alcohol")
    @JsonDeserialize(using = CommaDoubleDeserializer.class)
    private double alcohol;
    @JacksonXmlProperty(isAttribute = true, localName = "Menopause")
    private int menopause;
    @JacksonXmlProperty(isAttribute = true, localName = "Birads")
    private String birads;
    @JacksonXmlProperty(isAttribute = true, localName = "Height")
    private int height;
    @JacksonXmlProperty(isAttribute = true, localName = "Tuballigation")
    private String tuballigation;
    @JacksonXmlProperty(isAttribute = true, localName = "Endometriosis")
    private String endometriosis;

    // PRS

    @JacksonXmlProperty(isAttribute = true, localName = "PRSBCA")
    private int prsBca;
    /**
     * The four PRS values are plain ints, each 0 when its attribute is absent.
     */
    @JacksonXmlProperty(isAttribute = true, localName = "PRSBCZ")
    private int prsBcz;
    @JacksonXmlProperty(isAttribute = true, localName = "PRSOCA")
    private int prsOca;
    @JacksonXmlProperty(isAttribute = true, localName = "PRSOCZ")
    private int prsOcz;


    // Gesundheitsdaten

    @JacksonXmlProperty(isAttribute = true, localName = "Gewicht")
    private int gewicht;
    @JacksonXmlProperty(isAttribute = true, localName = "Gewichtmit20")
    private int gewichtMit20;
    /**
     * Both smoking values are free text and not tied together: a file may set currentSmoker
     * without everSmoker, and both are kept as given.
     */
    @JacksonXmlProperty(isAttribute = true, localName = "everSmoker")
    private String everSmoker;
    @JacksonXmlProperty(isAttribute = true, localName = "currentSmoker")
    private String currentSmoker;

    // Studien
    @JacksonXmlProperty(isAttribute = true, localName = "Jemalsstudie")
    private String jemalsStudie;
    @JacksonXmlProperty(isAttribute = true, localName = "Studienname")
    private String studienName;


    /**
     * Ashkn is an int code, not a boolean; its meaning is left to callers.
     */
    @JacksonXmlProperty(isAttribute = true, localName = "Ashkn")
    private int ashkn;

    @JacksonXmlProperty(isAttribute = true, localName = "Estrogen")
    private String estrogen;
    @JacksonXmlProperty(isAttribute = true, localName = "Progestrogen")
    private String progestrogen;
    @JacksonXmlProperty(isAttribute = true, localName = "HumanEpidermal")
    private String humanEpidermal;
    @JacksonXmlProperty(isAttribute = true, localName = "Cytokeratin14")
    private String cytokeratin14;
    @JacksonXmlProperty(isAttribute = true, localName = "Cytokeratin56")
    private String cytokeratin56;

    /**
     * The surgery flags are separate booleans with no check between them. A file may set both an
     * Einseitig and a Beidseitig flag, or a Nein flag together with a removal flag, and all are
     * kept as read; callers decide how to resolve such combinations.
     */
    @JacksonXmlProperty(isAttribute = true, localName = "EileiterEinseitig")
    private boolean eileiterEinseitig;
    @JacksonXmlProperty(isAttribute = true, localName = "EileiterBeidseitig")
    private boolean eileiterBeidseitig;
    @JacksonXmlProperty(isAttribute = true, localName = "EierstöckeEinseitig")
    private boolean eierstockEinseitig;
    @JacksonXmlProperty(isAttribute = true, localName = "EierstöckeBeidseitig")
    private boolean eierstockBeidseitig;
    @JacksonXmlProperty(isAttribute = true, localName = "BrustEinseitig")
    private boolean brustEinseitig;
    @JacksonXmlProperty(isAttribute = true, localName = "BrustBeidseitig")
    private boolean brustBeidseitig;
    @JacksonXmlProperty(isAttribute = true, localName = "GebärmutterEntfernung")
    private boolean gebaermutterEntfernung;
    @JacksonXmlProperty(isAttribute = true, localName = "EileiterNein")
    private boolean eileiterNein;
    @JacksonXmlProperty(isAttribute = true, localName = "EierstöckeNein")
    private boolean eierstockNein;
    @JacksonXmlProperty(isAttribute = true, localName = "BrustNein")
    private boolean brustNein;
    @JacksonXmlProperty(isAttribute = true, localName = "GebärmutterNein")
    private boolean gebaermutterNein;

    @JacksonXmlProperty(isAttribute = true, localName = "Hormonersatz")
    private int hormonErsatz;
    /**
     * FünfJahreHormonErsatz and AnzahlJahreHormonersatz are not derived from each other. For
     * example, a file may give true here with a year count of 2, and both values are returned
     * unchanged.
     */
    @JacksonXmlProperty(isAttribute = true, localName = "FünfJahreHormonErsatz")
    private boolean fuenfJahreHormonErsatz;
    @JacksonXmlProperty(isAttribute = true, localName = "AnzahlJahreHormonersatz")
    private int anzahlJahreHormonersatz;
    @JacksonXmlProperty(isAttribute = true, localName = "AktivitätJugendaltervergleich")
    private int aktivitaetJugendaltervergleich;
    @JacksonXmlProperty(isAttribute = true, localName = "PräparatArt")
    private int praeparatArt;

    @JacksonXmlProperty(isAttribute = true, localName = "parentsFromEurope")
    private int parentsFromEurope;

    @JacksonXmlProperty(isAttribute = true, localName = "borderlineRechts")
    private boolean borderlineRechts;
    @JacksonXmlProperty(isAttribute = true, localName = "borderlineLinks")
    private boolean borderlineLinks;

    /**
     * ICD codes are Strings and their ages are ints, and ICD1 pairs with AlterICD1 only by name.
     * An absent age reads as 0 even when the code is present.
     */
    @JacksonXmlProperty(isAttribute = true, localName = "ICD1")
    private String icd1;
    @JacksonXmlProperty(isAttribute = true, localName = "ICD2")
    private String icd2;
    @JacksonXmlProperty(isAttribute = true, localName = "ICD3")
    private String icd3;
    @JacksonXmlProperty(isAttribute = true, localName = "AlterICD1")
    private int alterIcd1;
    @JacksonXmlProperty(isAttribute = true, localName = "AlterICD2")
    private int alterIcd2;
    @JacksonXmlProperty(isAttribute = true, localName = "AlterICD3")
    private int alterIcd3;

    // Parent/partner data of tree

    @JacksonXmlProperty(isAttribute = true, localName = "Vater")
    private int vater;
    /**
     * Vater and Mutter are ints like the ID field, so a person with no such attribute gets 0 here.
     * Partner, by contrast, is a String, and callers must interpret its text themselves.
     */
    @JacksonXmlProperty(isAttribute = true, localName = "Mutter")
    private int mutter;
    @JacksonXmlProperty(isAttribute = true, localName = "Partner")
    private String partner;
    /**
     * DoubleLinePartner and Zwillinge are ints, each 0 when its attribute is absent.
     */
    @JacksonXmlProperty(isAttribute = true, localName = "DoubleLinePartner")
    private int doubleLinePartner;
    @JacksonXmlProperty(isAttribute = true, localName = "Zwillinge")
    private int zwillinge;

    // Infos
    @JacksonXmlProperty(isAttribute = true, localName = "Infos")
    private String infos;


    /**
     * Accessors use the bare field name without a get prefix, and the class has no setters, so
     * once Jackson has filled the fields callers can only read them.
     */
    public int id() {
        return id;
    }

    public String vorName() {
        return vorName;
    }

    public String nachName() {
        return nachName;
    }

    /**
     * May return null, either because the attribute is absent or because
     * EmptyStringAsNullDeserializer yielded null, so callers should not assume a non-empty string.
     */
    public String geburtsName() {
        return geburtsName;
    }

    public String geburtsdatum() {
        return geburtsdatum;
    }

    public int todesalter() {
        return todesalter;
    }

    public boolean eineiig() {
        return eineiig;
    }

    public boolean istMaennlich() {
        return istMaennlich;
    }

    public int status() {
        return status;
    }

    public int generation() {
        return generation;
    }

    public boolean istTot() {
        return istTot;
    }

    /**
     * This is a plain flag; nothing here ensures that only one person in a tree has it set.
     */
    public boolean indexPerson() {
        return indexPerson;
    }

    public int brCaDiag() {
        return brCaDiag;
    }

    public int brCa2Diag() {
        return brCa2Diag;
    }

    public int dcisAlter() {
        return dcisAlter;
    }

    public int dcisAlterKontralateral() {
        return dcisAlterKontralateral;
    }

    public int ovCaDiag() {
        return ovCaDiag;
    }

    public int proCaDiag() {
        return proCaDiag;
    }

    public int panCaDiag() {
        return panCaDiag;
    }

    public int darmCaDiag() {
        return darmCaDiag;
    }

    public String brca1Test() {
        return brca1Test;
    }

    public String brca2Test() {
        return brca2Test;
    }

    public String atmTest() {
        return atmTest;
    }

    public String bard1Test() {
        return bard1Test;
    }

    public String brip1Test() {
        return brip1Test;
    }

    public String chek2Test() {
        return chek2Test;
    }

    public String palb2Test() {
        return palb2Test;
    }

    public String rad51cTest() {
        return rad51cTest;
    }

    public String rad51dTest() {
        return rad51dTest;
    }

    public String brca1Mut() {
        return brca1Mut;
    }

    public String brca2Mut() {
        return brca2Mut;
    }

    public String atmMut() {
        return atmMut;
    }

    public String bard1Mut() {
        return bard1Mut;
    }

    public String brip1Mut() {
        return brip1Mut;
    }

    public String chek2Mut() {
        return chek2Mut;
    }

    public String palb2Mut() {
        return palb2Mut;
    }

    public String rad51cMut() {
        return rad51cMut;
    }

    public String rad51dMut() {
        return rad51dMut;
    }

    public int height() {
        return height;
    }

    public int ashkn() {
        return ashkn;
    }

    public String estrogen() {
        return estrogen;
    }

    public String progestrogen() {
        return progestrogen;
    }

    public String humanEpidermal() {
        return humanEpidermal;
    }

    public String cytokeratin14() {
        return cytokeratin14;
    }

    public String cytokeratin56() {
        return cytokeratin56;
    }

    public String icd1() {
        return icd1;
    }

    public String icd2() {
        return icd2;
    }

    public String icd3() {
        return icd3;
    }

    public int alterIcd1() {
        return alterIcd1;
    }

    public int alterIcd2() {
        return alterIcd2;
    }

    public int alterIcd3() {
        return alterIcd3;
    }

    public int vater() {
        return vater;
    }

    public int mutter() {
        return mutter;
    }

    public String partner() {
        return partner;
    }

    public int zwillinge() {
        return zwillinge;
    }

    public String infos() {
        return infos;
    }

    public int menarche() {
        return menarche;
    }

    public int aktivtage() {
        return aktivtage;
    }

    public String oCuse1() {
        return oCuse1;
    }

    public String oCuse2() {
        return oCuse2;
    }

    public String oCuse3() {
        return oCuse3;
    }

    public int menopause() {
        return menopause;
    }

    public String birads() {
        return birads;
    }

    public String tuballigation() {
        return tuballigation;
    }

    public String endometriosis() {
        return endometriosis;
    }

    public int prsBca() {
        return prsBca;
    }

    public int prsBcz() {
        return prsBcz;
    }

    public int prsOca() {
        return prsOca;
    }

    public int prsOcz() {
        return prsOcz;
    }

    public int gewicht() {
        return gewicht;
    }

    public int gewichtMit20() {
        return gewichtMit20;
    }

    public String everSmoker() {
        return everSmoker;
    }

    public String currentSmoker() {
        return currentSmoker;
    }

    public String jemalsStudie() {
        return jemalsStudie;
    }

    public String studienName() {
        return studienName;
    }

    public boolean eileiterEinseitig() {
        return eileiterEinseitig;
    }

    public boolean eileiterBeidseitig() {
        return eileiterBeidseitig;
    }

    public boolean eileiterNein() {
        return eileiterNein;
    }

    public boolean eierstockEinseitig() {
        return eierstockEinseitig;
    }

    public boolean eierstockBeidseitig() {
        return eierstockBeidseitig;
    }

    public boolean eierstockNein() {
        return eierstockNein;
    }

    public boolean brustEinseitig() {
        return brustEinseitig;
    }

    public boolean brustBeidseitig() {
        return brustBeidseitig;
    }

    public boolean brustNein() {
        return brustNein;
    }

    public boolean gebaermutterEntfernung() {
        return gebaermutterEntfernung;
    }

    public boolean gebaermutterNein() {
        return gebaermutterNein;
    }

    public int hormonErsatz() {
        return hormonErsatz;
    }

    public boolean fuenfJahreHormonErsatz() {
        return fuenfJahreHormonErsatz;
    }

    public int anzahlJahreHormonersatz() {
        return anzahlJahreHormonersatz;
    }

    public int praeparatArt() {
        return praeparatArt;
    }

    public int aktivitaetJugendaltervergleich() {
        return aktivitaetJugendaltervergleich;
    }

    public int parentsFromEurope() {
        return parentsFromEurope;
    }

    /**
     * Returns 0.0 both for a missing Alcohol attribute and for a stored zero.
     */
    public double alcohol() {
        return alcohol;
    }

    public int doubleLinePartner() {
        return doubleLinePartner;
    }

    public int schwangerschaften() {
        return schwangerschaften;
    }

    public int firstLiveBirth() {
        return firstLiveBirth;
    }

    public boolean borderlineRechts() {
        return borderlineRechts;
    }

    public boolean borderlineLinks() {
        return borderlineLinks;
    }

    public int festgelegtesAlter() {
        return festgelegtesAlter;
    }

    public int positionInGeneration() {
        return positionInGeneration;
    }

    public boolean inDatenbankSpeichern() {
        return inDatenbankSpeichern;
    }

    public boolean inDatenbankBekannt() {
        return inDatenbankBekannt;
    }

    public int y() {
        return y;
    }

    public int x() {
        return x;
    }

    /**
     * Returns BMI as the raw attribute text, or null when the attribute is absent.
     */
    public String bmi() {
        return bmi;
    }

}
