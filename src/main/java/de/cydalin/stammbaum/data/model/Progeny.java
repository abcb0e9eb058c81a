/*
 * Records the offspring status of a person or couple, a display label and, for custom statuses,
 * the ids of the partners it concerns. Partner ids are resolved through the DocumentController
 * singleton, so appliesTo and getPartnerPersons depend on the document loaded at call time. The
 * status setter also keeps the label in step with the chosen status.
 */
package de.cydalin.stammbaum.data.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.cydalin.stammbaum.controller.DocumentController;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_DEFAULT)
public class Progeny {

	@JsonProperty(value = "status")
	private ProgenyStatus progenyStatus = ProgenyStatus.OPEN;

	@JsonProperty(value = "label")
	private String label;

	@JsonProperty(value = "partners")
	private Set<String> partners = new HashSet<>();

	public void setProgenyStatus(ProgenyStatus progenyStatus) {
		// Every status except CUSTOM overwrites the label with its own label; a null status throws
		// NullPointerException here.
		if (!ProgenyStatus.CUSTOM.equals(progenyStatus)) {
			label = progenyStatus.getLabel();
		}
		// NO_WISH and UNKNOWN_CAUSE keep the label copied above but are stored as CUSTOM, so after
		// such a call the getter reports CUSTOM.
		if (ProgenyStatus.NO_WISH.equals(progenyStatus)
				|| ProgenyStatus.UNKNOWN_CAUSE.equals(progenyStatus)) {
			this.progenyStatus = ProgenyStatus.CUSTOM;
		} else {
			this.progenyStatus = progenyStatus;
		}
	}

	public ProgenyStatus getProgenyStatus() {
		return progenyStatus;
	}

	public String getLabel() {
		return label == null ? "" : label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * A non-custom status applies to every person; a custom one applies only to a person whose id
	 * matches a listed partner that still resolves, and to nobody when no partners are listed.
	 */
	public boolean appliesTo(Person person) {
		if (progenyStatus.equals(ProgenyStatus.CUSTOM)) {
			if (partners.isEmpty()) {
				return false;
			}
			// As in getPartnerPersons, ids that resolve to no person are skipped.
			return partners.stream().map(s -> DocumentController.getInstance().getPerson(s))
					.filter(Objects::nonNull)
					.anyMatch(partner -> partner.getId().equals(person.getId()));
		}
		return true;
	}

	@JsonIgnore
	public Set<Person> getPartnerPersons() {
		// Only custom statuses carry partners; every other status yields an unmodifiable empty
		// set.
		if (progenyStatus.equals(ProgenyStatus.CUSTOM)) {
			if (partners.isEmpty()) {
				return Set.of();
			}
			return partners.stream().map(s -> DocumentController.getInstance().getPerson(s))
					.filter(Objects::nonNull).collect(Collectors.toSet());
		}
		return Set.of();
	}

	/**
	 * Stores the given set itself, not a copy.
	 */
	public void setPartners(Set<String> partners) {
		this.partners = partners;
	}
}
