/*
 * Jackson-bound record of one family member from the web import. It holds identity, sex, birth and
 * death data, diseases, parent and partner ids, multiple-birth grouping and consanguinity notes,
 * and ignores unknown keys. Nullable scalars are exposed through Optional. The lists and the map
 * start empty and are returned as the stored instances. Zygosity arrives as text and a private
 * setter maps it to YesNo.
 */
package de.cydalin.stammbaum.data.io.web;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;

import de.cydalin.stammbaum.data.model.fbrek.risk.YesNo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Person {

    @JsonProperty("id")
    private String id;

    @JsonProperty("name")
    private String name;

    /**
     * The key birthYear is also accepted, and either value is kept as the raw string without
     * parsing.
     */
    @JsonProperty("birthDate")
    @JsonAlias("birthYear")
    private String birthDate;

    @JsonProperty("sex")
    private String sex;

    /**
     * Being a primitive boolean, a missing isDeceased key reads as false, whereas the Boolean
     * fields below stay absent and give an empty Optional.
     */
    @JsonProperty("isDeceased")
    private boolean deceased;

    @JsonProperty("deathAge")
    private Integer deathAge;

    @JsonProperty("isAdopted")
    private Boolean isAdopted;

    @JsonProperty("poi")
    private Boolean poi;

    @JsonProperty("lossType")
    private String lossType;

    /**
     * Final and created empty, so a person whose JSON has no diseases key still returns an empty
     * list.
     */
    @JsonProperty("diseases")
    private final List<Disease> diseases = new ArrayList<>();

    @JsonProperty("parentIds")
    private final List<String> parentIds = new ArrayList<>();

    @JsonProperty("partnerIds")
    private final List<String> partnerIds = new ArrayList<>();

    @JsonProperty("multipleGroupId")
    private String multipleGroupId;

    /**
     * Eineiigkeit, beim Import in einen {@link YesNo} abgebildet.
     */
    private YesNo zygosity = YesNo.NA;

    @JsonProperty("siblingType")
    private String siblingType;

    @JsonProperty("belongsTo")
    private String belongsTo;

    @JsonProperty("addInfo")
    private String addInfo;

    /**
     * Filled from the JSON key consanguineNotes, one string value per string key.
     */
    @JsonProperty("consanguineNotes")
    private final Map<String, String> consanguineWith = new HashMap<>();

    /**
     * Beim Import in einen binären {@link YesNo} abstrahiert (eineiig&nbsp;→&nbsp;ja,
     * zweieiig&nbsp;→&nbsp;nein, alles andere wie unbekannt).
     */
    @JsonSetter("zygosity")
    private void setZygosity(final String value) {
        // Matching is exact and case-sensitive: "mono" gives YES, "di" gives NO, and any other
        // text, for example "Mono", gives NA.
        this.zygosity = switch (value) {
            case "mono" -> YesNo.YES;
            case "di" -> YesNo.NO;
            default -> YesNo.NA;
        };
    }

    /**
     * Private, so only Jackson, through reflection, or code in this class can create a Person; the
     * fields are then filled from the JSON.
     */
    private Person() {
    }

    /**
     * Returns the stored map itself, so changes made by the caller show up in this person.
     */
    public Map<String, String> getConsanguineWith() {
        return consanguineWith;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getBirthDate() {
        return birthDate;
    }

    public String getSex() {
        return sex;
    }

    public boolean isDeceased() {
        return deceased;
    }

    public Optional<Integer> getDeathAge() {
        return Optional.ofNullable(deathAge);
    }

    public Optional<Boolean> getAdopted() {
        return Optional.ofNullable(isAdopted);
    }

    public Optional<Boolean> getPoi() {
        return Optional.ofNullable(poi);
    }

    public Optional<String> getLossType() {
        return Optional.ofNullable(lossType);
    }

    public List<Disease> getDiseases() {
        return diseases;
    }

    public List<String> getParentIds() {
        return parentIds;
    }

    public List<String> getPartnerIds() {
        return partnerIds;
    }

    public Optional<String> getMultipleGroupId() {
        return Optional.ofNullable(multipleGroupId);
    }

    /**
     * Stays NA when the JSON has no zygosity key, because the setter only runs when the key is
     * present.
     */
    public YesNo getZygosity() {
        return zygosity;
    }

    public String getSiblingType() {
        return siblingType;
    }

    public Optional<String> getBelongsTo() {
        return Optional.ofNullable(belongsTo);
    }

    public Optional<String> getAddInfo() {
        return Optional.ofNullable(addInfo);
    }
}
