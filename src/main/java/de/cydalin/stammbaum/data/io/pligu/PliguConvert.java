/*
 * Reads a pedigree XML file with Jackson into a list of PliguPerson records and turns each record
 * into a Person from the application model. The conversion makes two passes over the list. The
 * first pass creates one empty Person per record id. The second pass fills each Person, so a
 * partner, parent or twin can be found by id even when its record comes later in the file. Numeric
 * codes and flag fields become the model's enums, diagnosis ages, gene tests and risk details. A
 * zero, null or blank source value usually leaves the target field unset.
 */
package de.cydalin.stammbaum.data.io.pligu;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import de.cydalin.stammbaum.data.model.Coupled;
import de.cydalin.stammbaum.data.model.Gender;
import de.cydalin.stammbaum.data.model.GradientPercent;
import de.cydalin.stammbaum.data.model.Person;
import de.cydalin.stammbaum.data.model.fbrek.Criteria;
import de.cydalin.stammbaum.data.model.fbrek.Diagnose.DiagnoseId;
import de.cydalin.stammbaum.data.model.fbrek.Gene;
import de.cydalin.stammbaum.data.model.fbrek.Gene.GeneId;
import de.cydalin.stammbaum.data.model.fbrek.Result;
import de.cydalin.stammbaum.data.model.fbrek.Status.StatusId;
import de.cydalin.stammbaum.data.model.fbrek.Test;
import de.cydalin.stammbaum.data.model.fbrek.risk.BIRADS;
import de.cydalin.stammbaum.data.model.fbrek.risk.EuroAncestor;
import de.cydalin.stammbaum.data.model.fbrek.risk.ExtraRiskInfo;
import de.cydalin.stammbaum.data.model.fbrek.risk.HET;
import de.cydalin.stammbaum.data.model.fbrek.risk.OCYears;
import de.cydalin.stammbaum.data.model.fbrek.risk.OneBothNo;
import de.cydalin.stammbaum.data.model.fbrek.risk.SportActivity;
import de.cydalin.stammbaum.data.model.fbrek.risk.YesNo;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Jackson fills the personen list from the XML; convert then reads it, and the two steps share no
 * other state.
 */
public class PliguConvert
{
    /**
     * The wrapper and property names tie this list to repeated Person elements inside a Personen
     * element; renaming either breaks binding from existing files.
     */
    @JacksonXmlElementWrapper(localName = "Personen")
    @JacksonXmlProperty(localName = "Person")
    private List<PliguPerson> personen;

    public List<PliguPerson> getPersonen()
    {
        return personen;
    }

    /**
     * The argument is used as a file path, not as XML content. Unknown elements are ignored so
     * that extra source fields do not stop the read, and the parsed object is converted at once.
     */
    public static void read(String xml) throws Exception
    {
        var mapper = new XmlMapper();
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        var convert = mapper.readValue(new File(xml), PliguConvert.class);
        convert.convert();
    }

    /**
     * Builds and links Person objects in place from the parsed records. With an empty list nothing
     * is created.
     */
    public void convert()
    {
        if (personen.isEmpty())
        {
            return;
        }
            // Creating every Person before filling any of them lets the later lookups resolve ids
            // regardless of list order. Collectors.toMap throws IllegalStateException if two
            // records share an id.
            Map<Integer, Person> idToPersonMap = personen.stream().collect(Collectors.toMap(PliguPerson::id, p -> Person.create()));

        // Generations are counted from the first record flagged as index person. If no record has
        // that flag, 0 is used as the base.
        int indexPersonGeneration = personen.stream().filter(PliguPerson::indexPerson).findFirst().map(PliguPerson::generation).orElse(0);

        for (PliguPerson pliguPerson : personen)
        {
            Person person = idToPersonMap.get(pliguPerson.id());
            // Example: if the index person has generation 3 and this record has generation 1, the
            // result is 2. Without an index person the result is just the negated source value.
            person.setGeneration(indexPersonGeneration - pliguPerson.generation());
            person.setGender(pliguPerson.istMaennlich() ? Gender.MALE : Gender.FEMALE);
            person.setIllness(pliguPerson.infos());
            // Partner ids come as one string separated by semicolons, such as "3;7". Ids with no
            // matching record are dropped, and a non-numeric part throws NumberFormatException.
            Optional.ofNullable(pliguPerson.partner()).ifPresent(partnerIds -> Arrays.stream(partnerIds.split(";")).map(Integer::parseInt).map(idToPersonMap::get).filter(Objects::nonNull).forEach(person::addPartner));
            // Null name parts are skipped and the rest are joined with spaces, so first name A,
            // last name B and birth name C give "A B geb. C".
            person.setName(Stream.of(pliguPerson.vorName(), pliguPerson.nachName(), Optional.ofNullable(pliguPerson.geburtsName()).map(g -> "geb. " + g).orElse(null)).filter(Objects::nonNull).collect(Collectors.joining(" ")));
            person.setBirthday(pliguPerson.geburtsdatum());
            // A death age of 0 counts as not given and leaves the Person's default in place.
            if (pliguPerson.todesalter() != 0)
            {
                person.setDeathAge(pliguPerson.todesalter());
            }
            person.death().setDeath(pliguPerson.istTot());
            // Mother and father are looked up by id; an id with no record, such as an unset 0,
            // adds no parent.
            Optional.ofNullable(idToPersonMap.get(pliguPerson.mutter())).ifPresent(person::addParent);
            Optional.ofNullable(idToPersonMap.get(pliguPerson.vater())).ifPresent(person::addParent);
            if (pliguPerson.indexPerson())
            {
                person.setPoi();
            }
            person.setIdentical(pliguPerson.eineiig());
            // Statuses above 1 turn on the illness display with a diagnosis-coupled gradient whose
            // first argument grows by 45 per step: status 2 gives 0 and status 3 gives 45.
            if (pliguPerson.status() > 1)
            {
                person.setIllness_activated(true);
                person.setIllness_coupled(Coupled.DIAGNOSE);
                person.setIllnessShape(GradientPercent.of(45 * (pliguPerson.status() - 2), 25, person.gender()));
            }
            // Both twins get a set holding the pair. A record naming itself as twin makes Set.of
            // throw IllegalArgumentException for the duplicate element.
            Optional.ofNullable(idToPersonMap.get(pliguPerson.zwillinge())).ifPresent(zwilling -> person.setMultipleSibling(Set.of(person, zwilling)));

            Criteria criteria = person.fbrekCriteria();
            // A diagnosis age of 0 means no diagnosis, so only non-zero ages are stored, keyed by
            // diagnosis id. This rule holds for each of the diagnosis fields below.
            if (pliguPerson.brCaDiag() != 0)
            {
                criteria.diagnoses().put(DiagnoseId.BC1, pliguPerson.brCaDiag());
            }
            if (pliguPerson.brCa2Diag() != 0)
            {
                criteria.diagnoses().put(DiagnoseId.BC2, pliguPerson.brCa2Diag());
            }
            if (pliguPerson.dcisAlter() != 0)
            {
                criteria.diagnoses().put(DiagnoseId.DCIS1, pliguPerson.dcisAlter());
            }
            if (pliguPerson.dcisAlterKontralateral() != 0)
            {
                criteria.diagnoses().put(DiagnoseId.DCIS2, pliguPerson.dcisAlterKontralateral());
            }
            if (pliguPerson.ovCaDiag() != 0)
            {
                criteria.diagnoses().put(DiagnoseId.OC, pliguPerson.ovCaDiag());
            }
            if (pliguPerson.proCaDiag() != 0)
            {
                criteria.diagnoses().put(DiagnoseId.Pro, pliguPerson.proCaDiag());
            }
            if (pliguPerson.panCaDiag() != 0)
            {
                criteria.diagnoses().put(DiagnoseId.Pan, pliguPerson.panCaDiag());
            }
            if (pliguPerson.darmCaDiag() != 0)
            {
                criteria.diagnoses().put(DiagnoseId.Col, pliguPerson.darmCaDiag());
            }
            if (pliguPerson.ashkn() != 0)
            {
                criteria.diagnoses().put(DiagnoseId.Ashkn, pliguPerson.ashkn());
            }

            // A receptor status is stored only when its code maps to a non-null Result.
            Optional.ofNullable(Result.ofCode(pliguPerson.cytokeratin14())).ifPresent(s -> criteria.status().put(StatusId.CK14, s));
            Optional.ofNullable(Result.ofCode(pliguPerson.cytokeratin56())).ifPresent(s -> criteria.status().put(StatusId.CK56, s));
            Optional.ofNullable(Result.ofCode(pliguPerson.progestrogen())).ifPresent(s -> criteria.status().put(StatusId.PR, s));
            Optional.ofNullable(Result.ofCode(pliguPerson.estrogen())).ifPresent(s -> criteria.status().put(StatusId.ER, s));
            Optional.ofNullable(Result.ofCode(pliguPerson.humanEpidermal())).ifPresent(s -> criteria.status().put(StatusId.HER2, s));

            // A gene entry exists only when the test code maps to a non-null Test. The mutation
            // result is attached only if its code maps too, and the entry is keyed by the gene's
            // id. Every gene below follows this pattern.
            Optional.ofNullable(Test.ofCode(pliguPerson.brca1Test())).map(t ->
            {
                Gene gene = new Gene(GeneId.BRCA1);
                Optional.ofNullable(Result.ofCode(pliguPerson.brca1Mut())).ifPresent(gene::setResult);
                gene.setTest(t);
                return gene;
            }).ifPresent(g -> criteria.genes().put(g.id(), g));
            Optional.ofNullable(Test.ofCode(pliguPerson.brca2Test())).map(t ->
            {
                Gene gene = new Gene(GeneId.BRCA2);
                Optional.ofNullable(Result.ofCode(pliguPerson.brca2Mut())).ifPresent(gene::setResult);
                gene.setTest(t);
                return gene;
            }).ifPresent(g -> criteria.genes().put(g.id(), g));
            Optional.ofNullable(Test.ofCode(pliguPerson.palb2Test())).map(t ->
            {
                Gene gene = new Gene(GeneId.PALB2);
                Optional.ofNullable(Result.ofCode(pliguPerson.palb2Mut())).ifPresent(gene::setResult);
                gene.setTest(t);
                return gene;
            }).ifPresent(g -> criteria.genes().put(g.id(), g));
            Optional.ofNullable(Test.ofCode(pliguPerson.atmTest())).map(t ->
            {
                Gene gene = new Gene(GeneId.ATM);
                Optional.ofNullable(Result.ofCode(pliguPerson.atmMut())).ifPresent(gene::setResult);
                gene.setTest(t);
                return gene;
            }).ifPresent(g -> criteria.genes().put(g.id(), g));
            Optional.ofNullable(Test.ofCode(pliguPerson.chek2Test())).map(t ->
            {
                Gene gene = new Gene(GeneId.CHEK2);
                Optional.ofNullable(Result.ofCode(pliguPerson.chek2Mut())).ifPresent(gene::setResult);
                gene.setTest(t);
                return gene;
            }).ifPresent(g -> criteria.genes().put(g.id(), g));
            Optional.ofNullable(Test.ofCode(pliguPerson.bard1Test())).map(t ->
            {
                Gene gene = new Gene(GeneId.BARD1);
                Optional.ofNullable(Result.ofCode(pliguPerson.bard1Mut())).ifPresent(gene::setResult);
                gene.setTest(t);
                return gene;
            }).ifPresent(g -> criteria.genes().put(g.id(), g));
            Optional.ofNullable(Test.ofCode(pliguPerson.rad51dTest())).map(t ->
            {
                Gene gene = new Gene(GeneId.RAD51D);
                Optional.ofNullable(Result.ofCode(pliguPerson.rad51dMut())).ifPresent(gene::setResult);
                gene.setTest(t);
                return gene;
            }).ifPresent(g -> criteria.genes().put(g.id(), g));
            Optional.ofNullable(Test.ofCode(pliguPerson.rad51cTest())).map(t ->
            {
                Gene gene = new Gene(GeneId.RAD51C);
                Optional.ofNullable(Result.ofCode(pliguPerson.rad51cMut())).ifPresent(gene::setResult);
                gene.setTest(t);
                return gene;
            }).ifPresent(g -> criteria.genes().put(g.id(), g));
            Optional.ofNullable(Test.ofCode(pliguPerson.brip1Test())).map(t ->
            {
                Gene gene = new Gene(GeneId.BRIP1);
                Optional.ofNullable(Result.ofCode(pliguPerson.brip1Mut())).ifPresent(gene::setResult);
                gene.setTest(t);
                return gene;
            }).ifPresent(g -> criteria.genes().put(g.id(), g));

            // ICD codes that are null, blank or "0" are skipped. Because the code is the map key,
            // the same code in two slots keeps the later slot's age.
            if (pliguPerson.icd1() != null && !pliguPerson.icd1().isBlank() && !pliguPerson.icd1().equals("0"))
            {
                criteria.extendedDiagnose().put(pliguPerson.icd1(), pliguPerson.alterIcd1());
            }
            if (pliguPerson.icd2() != null && !pliguPerson.icd2().isBlank() && !pliguPerson.icd2().equals("0"))
            {
                criteria.extendedDiagnose().put(pliguPerson.icd2(), pliguPerson.alterIcd2());
            }
            if (pliguPerson.icd3() != null && !pliguPerson.icd3().isBlank() && !pliguPerson.icd3().equals("0"))
            {
                criteria.extendedDiagnose().put(pliguPerson.icd3(), pliguPerson.alterIcd3());
            }

            ExtraRiskInfo extraRiskInfo = person.extraRiskInfo();
            extraRiskInfo.weight(pliguPerson.gewicht());
            extraRiskInfo.height(pliguPerson.height());
            extraRiskInfo.menarcheAge(pliguPerson.menarche());
            // The source activity value 8 is stored as -1; every other value is passed through
            // unchanged.
            extraRiskInfo.spoDaysPerWeek(pliguPerson.aktivtage() == 8 ? -1 : pliguPerson.aktivtage());
            // Oral contraceptive use counts as ever only for the codes "F" or "C"; anything else,
            // including null, becomes NO.
            extraRiskInfo.ocUseEver(pliguPerson.oCuse1() != null && (pliguPerson.oCuse1().equals("F") || pliguPerson.oCuse1().equals("C")) ? YesNo.YES : YesNo.NO);
            // Years of use are read only after ever-use was set to YES on the line above;
            // otherwise "NA" is passed, so this line must stay after that one.
            extraRiskInfo.ocYears(OCYears.of(extraRiskInfo.ocUseEver().equals(YesNo.YES) ? pliguPerson.oCuse2() : "NA"));
            // Boolean.parseBoolean gives true only for "true" in any letter case, so null or any
            // other text becomes NO.
            extraRiskInfo.ocLast2Years(Boolean.parseBoolean(pliguPerson.oCuse3()) ? YesNo.YES : YesNo.NO);
            // 0 maps to NA and 1 maps to NO. Any other value, negatives included, means YES and is
            // also stored as menopause years, so 52 gives YES and 52.
            switch (pliguPerson.menopause())
            {
                case 0 -> extraRiskInfo.menopause(YesNo.NA);
                case 1 -> extraRiskInfo.menopause(YesNo.NO);
                default ->
                {
                    extraRiskInfo.menopause(YesNo.YES);
                    extraRiskInfo.menopauseYears(pliguPerson.menopause());
                }
            }
            Optional.ofNullable(pliguPerson.birads()).ifPresent(b -> extraRiskInfo.birads(BIRADS.of(b)));
            Optional.ofNullable(pliguPerson.tuballigation()).ifPresent(ts -> extraRiskInfo.tl(YesNo.of(ts)));
            Optional.ofNullable(pliguPerson.endometriosis()).ifPresent(s -> extraRiskInfo.endo(YesNo.of(s)));
            extraRiskInfo.prsOcZScore(pliguPerson.prsOcz());
            extraRiskInfo.prsBcZScore(pliguPerson.prsBcz());
            extraRiskInfo.prsOcAlpha(pliguPerson.prsOca());
            extraRiskInfo.prsBcAlpha(pliguPerson.prsBca());
            extraRiskInfo.weight20(pliguPerson.gewichtMit20());
            // A "0" code is rewritten to "NA" before the YesNo lookup; the next line does the same
            // for current smoking.
            Optional.ofNullable(pliguPerson.everSmoker()).ifPresent(s -> extraRiskInfo.smokEver(YesNo.of(s.replace("0", "NA"))));
            Optional.ofNullable(pliguPerson.currentSmoker()).ifPresent(s -> extraRiskInfo.smokCurr(YesNo.of(s.replace("0", "NA"))));
            Optional.ofNullable(pliguPerson.jemalsStudie()).ifPresent(js -> extraRiskInfo.study(YesNo.of(js)));
            // "N" marks no study. Otherwise the names are split on semicolons, so "A;B" gives the
            // list [A, B].
            if (pliguPerson.studienName() != null && !pliguPerson.studienName().equals("N"))
            {
                extraRiskInfo.studyList(Arrays.stream(pliguPerson.studienName().split(";")).toList());
            }
            // The int is turned into text and its zeros are rewritten, so 0 becomes "NA" and 2
            // stays "2". The next line maps 0 to "9" the same way.
            extraRiskInfo.spoYouth(SportActivity.of(("" + pliguPerson.aktivitaetJugendaltervergleich()).replace("0", "NA")));
            extraRiskInfo.europeanAncestor(EuroAncestor.of(("" + pliguPerson.parentsFromEurope()).replace("0", "9")));
            // The flags are checked in the order one side, both sides, none, and the first true
            // one wins. If none is set, the field is left unchanged. The same order applies to the
            // breast and ovary flags below.
            if (pliguPerson.eileiterEinseitig())
            {
                extraRiskInfo.tubex(OneBothNo.ONE_SIDE);
            }
            else if (pliguPerson.eileiterBeidseitig())
            {
                extraRiskInfo.tubex(OneBothNo.BOTH_SIDED);
            }
            else if (pliguPerson.eileiterNein())
            {
                extraRiskInfo.tubex(OneBothNo.NO);
            }
            if (pliguPerson.brustEinseitig())
            {
                extraRiskInfo.mammax(OneBothNo.ONE_SIDE);
            }
            else if (pliguPerson.brustBeidseitig())
            {
                extraRiskInfo.mammax(OneBothNo.BOTH_SIDED);
            }
            else if (pliguPerson.brustNein())
            {
                extraRiskInfo.mammax(OneBothNo.NO);
            }
            if (pliguPerson.eierstockEinseitig())
            {
                extraRiskInfo.ovarx(OneBothNo.ONE_SIDE);
            }
            else if (pliguPerson.eierstockBeidseitig())
            {
                extraRiskInfo.ovarx(OneBothNo.BOTH_SIDED);
            }
            else if (pliguPerson.eierstockNein())
            {
                extraRiskInfo.ovarx(OneBothNo.NO);
            }
            // Uterus removal takes precedence over the explicit no flag; with neither flag set the
            // field stays unchanged.
            if (pliguPerson.gebaermutterEntfernung())
            {
                extraRiskInfo.uterx(YesNo.YES);
            }
            else if (pliguPerson.gebaermutterNein())
            {
                extraRiskInfo.uterx(YesNo.NO);
            }
            // Zeros become "NA" before the HET lookup, as with the other integer-coded fields.
            extraRiskInfo.hetTherapy(HET.of(("" + pliguPerson.praeparatArt()).replace("0", "NA")));
            // The replacements run in order: 2 becomes "NA", 0 becomes "Y" and 1 becomes "N". So a
            // source 0 means YES and 1 means NO, which is the reverse of a plain yes/no reading.
            // The results contain no digits, so later replacements do not touch earlier ones.
            extraRiskInfo.mhtEver(YesNo.of(("" + pliguPerson.hormonErsatz()).replace("2", "NA").replace("0", "Y").replace("1", "N")));
            extraRiskInfo.mhtYears(pliguPerson.anzahlJahreHormonersatz());
            // A false or missing five-year flag becomes NO, never NA.
            extraRiskInfo.mhtLast5Years(pliguPerson.fuenfJahreHormonErsatz() ? YesNo.YES : YesNo.NO);

            // Alcohol intake is stored as grams per day in the nested alcohol object of the risk
            // info.
            extraRiskInfo.alcohol().gPerDay(pliguPerson.alcohol());

        }

    }
}
