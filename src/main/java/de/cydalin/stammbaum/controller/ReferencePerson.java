package de.cydalin.stammbaum.controller;

import de.cydalin.stammbaum.data.model.Person;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

/**
 * Wählt die Bezugsperson: zuerst eine eindeutig markierte Person, sonst eine
 * eindeutige Index-Person unter den markierten (oder allen, wenn niemand markiert
 * ist). Mehrere gleichrangige Kandidaten gelten als uneindeutig.
 */
public final class ReferencePerson {

	private ReferencePerson() {
	}

	/**
	 * Warum keine Bezugsperson automatisch gewählt werden konnte.
	 */
	public enum Unclear {
		/** Mehrere Personen sind markiert. */
		SEVERAL_MARKED,
		/** Keine oder nur eine Person ist markiert. */
		NONE_MARKED
	}

	/**
	 * Die Bezugsperson, wenn sie sich eindeutig anbietet.
	 */
	public static Optional<Person> findReferencePerson(Collection<Person> persons) {
		// A single marked person always wins, even if it is not an index person.
		List<Person> markedPersons = persons.stream().filter(Person::isConsultant).toList();
		if (markedPersons.size() == 1) {
			return Optional.of(markedPersons.getFirst());
		}
		// Index persons are searched among the marked persons when there are several, and among
		// everyone only when nobody is marked.
		List<Person> candidates = (markedPersons.isEmpty() ? persons.stream() : markedPersons.stream()).filter(Person::isIndex).toList();
		return candidates.size() == 1 ? Optional.of(candidates.getFirst()) : Optional.empty();
	}

	/**
	 * Ohne erkennbare Bezugsperson: warum? Nur sinnvoll, wenn
	 * {@link #findReferencePerson} leer blieb.
	 */
	public static Unclear unclearReason(Collection<Person> persons) {
		// Exactly one marked person also yields NONE_MARKED, because that case never reaches here
		// after findReferencePerson.
		return persons.stream().filter(Person::isConsultant).count() > 1 ? Unclear.SEVERAL_MARKED : Unclear.NONE_MARKED;
	}

	/**
	 * Beste verfügbare Wahl als Vorschlag: zuerst die eindeutige Bezugsperson,
	 * sonst die erste markierte, dann die erste Index-Person, dann die erste
	 * überhaupt, jeweils nach {@link #sortKey} geordnet.
	 */
	public static Optional<Person> findBestReference(Collection<Person> persons) {
		Comparator<Person> comparator = Comparator.comparing(ReferencePerson::sortKey);
		Optional<Person> unique = findReferencePerson(persons);
		if (unique.isPresent()) {
			return unique;
		}
		// Ties are broken by the padded id, so the result is stable regardless of the collection's
		// order.
		return persons.stream().filter(Person::isConsultant).min(comparator)
				.or(() -> persons.stream().filter(Person::isIndex).min(comparator))
				.or(() -> persons.stream().min(comparator));
	}

	/**
	 * Hinweise für einen Export: für CanRisk/HerediCaRe der Grund der unklaren
	 * Bezugsperson, bei Dokumentation der Hinweis "ohne Bezugsperson". Leer, wenn
	 * nichts zu melden ist.
	 */
	public static String exportWarnings(Collection<Person> persons, boolean canRisk, boolean heredicare,
			boolean documentation) {
		// Each warning starts with a newline, so the result can be appended directly after other
		// message text.
		StringBuilder warnings = new StringBuilder();
		if (canRisk || heredicare) {
			String formats = canRisk && heredicare
					? I18n.translate("label.export.canrisk_and_heredicare", new Object[0])
					: canRisk ? "CanRisk" : "HerediCaRe";
			String detail = unclearReason(persons) == Unclear.SEVERAL_MARKED
					? "msg.error.export_reference_several"
					: "msg.error.export_reference_none";
			warnings.append('\n').append(I18n.translate(detail, new Object[]{formats}));
		}
		if (documentation) {
			warnings.append('\n').append(I18n.translate("msg.info.documentation_no_reference", new Object[0]));
		}
		return warnings.toString();
	}

	// Rechtsbündig auf 10 Zeichen aufgefüllt, damit kürzere Kennungen vorn liegen.
	private static String sortKey(Person person) {
		// For example, ids "7" and "12" become "         7" and "        12", so they sort
		// numerically as long as ids stay within 10 characters.
		return "%10s".formatted(person.getId());
	}
}
