/*
 * Holds one person's answers as bound by Jackson from JSON keys prefixed "orig_", with unknown
 * keys ignored. Text fields start as empty strings and aborted starts as BORN. The age setters
 * keep only digits, and getIllnessWithAge appends the illness age to every illness line.
 */
package de.cydalin.stammbaum.controller.pdf.template;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.cydalin.stammbaum.data.model.LifeStatus;

import java.util.Arrays;
import java.util.stream.Collectors;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PersonRecord {

    @JsonProperty("orig_id")
    private String id;
    @JsonProperty("orig_name")
    private String name = "";
    @JsonProperty("orig_birthday")
    private String birthday = "";
    @JsonProperty("orig_gender")
    private String gender = "";
    @JsonProperty("orig_illness")
    private String illness = "";
    @JsonProperty("orig_illness_age")
    private String illnessAge = "";
    @JsonProperty("orig_death_age")
    private String deathAge = "";
    @JsonProperty("orig_affinity")
    private String affinity = "";
    @JsonProperty("aborted")
    private LifeStatus aborted = LifeStatus.BORN;

    /**
     * The no-argument constructor exists for Jackson, which can call private constructors. Code
     * elsewhere must go through the id constructor.
     */
    private PersonRecord() {}

    public PersonRecord(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    /**
     * With illness "A\nB" and illnessAge "45", the result is "A 45\nB 45". A blank age returns
     * illness unchanged.
     */
    public String getIllnessWithAge() {
        if (!illnessAge.isBlank()) {
            return Arrays.stream(illness.split("\n")).map(line -> line + " " + illnessAge).collect(Collectors.joining("\n"));
        } else {
            return illness;
        }
    }

    public void setIllness(String illness) {
        this.illness = illness;
    }

    public void setIllnessAge(String age) {
        // The regex removes every run of non-digits, so "ca. 45 J." becomes "45", and input
        // without digits becomes "". A null argument throws NullPointerException.
        this.illnessAge = age.replaceAll("\\D+", "");
    }

    public String getDeathAge() {
        return deathAge;
    }

    public void setDeathAge(String age) {
        // Same digit-only normalisation as setIllnessAge.
        this.deathAge = age.replaceAll("\\D+", "");
    }

    public String getAffinity() {
        return affinity;
    }

    public void setAffinity(String affinity) {
        this.affinity = affinity;
    }

    public LifeStatus getAborted() {
        return aborted;
    }

    public void setAborted(LifeStatus aborted) {
        this.aborted = aborted;
    }
}
