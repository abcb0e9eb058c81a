/*
 * Groups persons into clusters, each holding a YesNo zygotic flag and a set of person ids. Copy
 * constructors at both levels give deep copies, and equality covers the whole cluster list.
 * getPersons resolves all ids against the DocumentController singleton's current document and
 * keeps only persons that exist and are not reduced.
 */
package de.cydalin.stammbaum.data.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.util.StdConverter;

import de.cydalin.stammbaum.controller.DocumentController;
import de.cydalin.stammbaum.data.model.fbrek.risk.YesNo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class ZygoticData {

	/**
	 * Written under "zygoticCluster" and omitted when the list is empty.
	 */
	@JsonProperty(value = "zygoticCluster")
	@JsonInclude(JsonInclude.Include.NON_EMPTY)
	@JsonPropertyOrder(alphabetic = true)
	List<ZygoticCluster> zygoticClusters = new ArrayList<>();

	public ZygoticData() {

	}

	public ZygoticData(ZygoticData other) {
		// Each cluster goes through its copy constructor, so the copy gets new clusters and new id
		// sets and later edits do not leak between the two objects.
		this.zygoticClusters = other.zygoticClusters.stream().map(ZygoticCluster::new).collect(Collectors.toList());
	}

	public List<ZygoticCluster> getZygoticClusters() {
		return zygoticClusters;
	}

	@JsonIgnore
	public Set<Person> getPersons() {
		// An id shared by several clusters is looked up only once; ids without a person and
		// reduced persons are dropped.
		return zygoticClusters.stream().flatMap(cluster -> cluster.getPersons().stream()).distinct()
				.map(DocumentController.getInstance()::getPerson).filter(java.util.Objects::nonNull).filter(Predicate.not(Person::isReduced)).collect(Collectors.toSet());
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		ZygoticData other = (ZygoticData) o;

		// List equality depends on order, so the same clusters in a different order make two
		// instances unequal.
		return Objects.equals(zygoticClusters, other.zygoticClusters);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(zygoticClusters);
	}

	public static class ZygoticCluster {

		@JsonProperty(value = "zygotic")
		private YesNo zygotic = YesNo.NA;

		@JsonInclude(JsonInclude.Include.NON_EMPTY)
		@JsonProperty(value = "persons")
		@JsonSerialize(converter = SortedIds.class)
		private Set<String> persons = new HashSet<>();

		public ZygoticCluster() {

		}

		public ZygoticCluster(ZygoticCluster other) {
			zygotic = other.zygotic;
			persons = new HashSet<>(other.persons);
		}

		/**
		 * Keeps the passed set itself rather than a copy, so later changes to it show in the
		 * cluster.
		 */
		public ZygoticCluster(YesNo zygotic, Set<String> persons) {
			this.zygotic = zygotic;
			this.persons = persons;
		}

		public YesNo getZygotic() {
			return zygotic;
		}

		public void setZygotic(YesNo zygotic) {
			this.zygotic = zygotic;
		}

		public Set<String> getPersons() {
			return persons;
		}

		public void setPersons(Set<String> persons) {
			this.persons = persons;
		}

		@Override
		public boolean equals(Object o) {
			if (o == null || getClass() != o.getClass()) return false;
			ZygoticCluster other = (ZygoticCluster) o;
			// Id sets compare by content, so the order in which ids were added does not matter.
			return zygotic == other.zygotic && Objects.equals(persons, other.persons);
		}

		@Override
		public int hashCode() {
			return Objects.hash(zygotic, persons);
		}

		/** Writes the ids in a stable order (numeric ids by value), whatever kind of set holds them. */
		static class SortedIds extends StdConverter<Set<String>, List<String>> {
			@Override
			public List<String> convert(Set<String> ids) {
				// Shorter ids sort first and equal lengths compare as text, so {"10","9","2"} is
				// written as ["2","9","10"].
				return ids.stream().sorted(Comparator.comparingInt(String::length).thenComparing(Comparator.naturalOrder())).toList();
			}
		}
	}
}
