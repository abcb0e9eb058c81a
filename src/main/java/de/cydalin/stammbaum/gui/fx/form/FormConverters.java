package de.cydalin.stammbaum.gui.fx.form;

import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.data.model.Alcohol;
import de.cydalin.stammbaum.data.model.ProgenyStatus;
import de.cydalin.stammbaum.data.model.fbrek.risk.BCAlpha;
import de.cydalin.stammbaum.data.model.fbrek.risk.BIRADS;
import de.cydalin.stammbaum.data.model.fbrek.risk.EuroAncestor;
import de.cydalin.stammbaum.data.model.fbrek.risk.HET;
import de.cydalin.stammbaum.data.model.fbrek.risk.OCAlpha;
import de.cydalin.stammbaum.data.model.fbrek.risk.OCYears;
import de.cydalin.stammbaum.data.model.fbrek.risk.OneBothNo;
import de.cydalin.stammbaum.data.model.fbrek.risk.SportActivity;
import de.cydalin.stammbaum.data.model.fbrek.risk.YesNo;
import de.cydalin.stammbaum.data.model.options.Settings;
import de.cydalin.stammbaum.data.model.options.StandardDir;

import java.util.List;

import javafx.util.StringConverter;

/**
 * The value sets offered by the {@link ChoiceFormField}s, each with the text shown for a value.
 * Enum constants are shown with their translation ({@code enum.<class>.<constant>}).
 */
public final class FormConverters {

	/**
	 * Each set lists all constants of its enum in declaration order, which is the order the
	 * drop-down shows.
	 */
	public static final Options<YesNo> yesNo = Options.of(YesNo.class);
	public static final Options<OneBothNo> oneBothNo = Options.of(OneBothNo.class);
	public static final Options<OCYears> ocYears = Options.of(OCYears.class);
	public static final Options<OCAlpha> ocAlpha = Options.of(OCAlpha.class);
	public static final Options<BCAlpha> bcAlpha = Options.of(BCAlpha.class);
	public static final Options<BIRADS> breastDensity = Options.of(BIRADS.class);
	public static final Options<EuroAncestor> europeanAncestry = Options.of(EuroAncestor.class);
	public static final Options<SportActivity> sportActivity = Options.of(SportActivity.class);
	public static final Options<HET> therapyType = Options.of(HET.class);
	public static final Options<Alcohol.AlcoholFrequency> alcoholFrequency = Options.of(Alcohol.AlcoholFrequency.class);
	public static final Options<ProgenyStatus> PROGENY_STATUS = Options.of(ProgenyStatus.class);
	public static final Options<Settings.Roman> ROMAN = Options.of(Settings.Roman.class);
	public static final Options<StandardDir> STANDARD_DIR_BEHAVIOUR = Options.of(StandardDir.class);

	private FormConverters() {
	}

	/**
	 * A fixed list of values with the text shown for each; also the converter of the combo box
	 * that offers them. Texts are looked up when shown, so they follow a change of language.
	 */
	public static final class Options<V> extends StringConverter<V> {
		private final List<V> values;

		private Options(List<V> values) {
			// Copied, so the list cannot change afterwards; List.copyOf refuses null elements.
			this.values = List.copyOf(values);
		}

		static <E extends Enum<E>> Options<E> of(Class<E> type) {
			// getEnumConstants returns the constants in declaration order.
			return new Options<>(List.of(type.getEnumConstants()));
		}

		public List<V> getValues() {
			return values;
		}

		@Override
		public String toString(V value) {
			if (value == null) {
				return "";
			}
			// Translated on each call, so a language switch shows at the next display.
			return value instanceof Enum<?> constant ? I18n.translateEnumConstant(constant) : value.toString();
		}

		@Override
		public V fromString(String text) {
			// Reverse lookup by the display text in the current language. The first match wins, so
			// of two values with the same text the earlier one is returned; unknown text gives
			// null.
			return values.stream().filter(value -> toString(value).equals(text)).findFirst().orElse(null);
		}
	}
}
