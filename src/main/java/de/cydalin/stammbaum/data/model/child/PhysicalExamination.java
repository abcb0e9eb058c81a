/*
 * Holds the findings of one physical examination as a tree of Jackson-mapped objects: seven
 * body-area groups of free-text String fields, plus a map of body measurements keyed by date. The
 * outer object exposes only getters for the groups, so callers fetch a group and fill it in place
 * with that group's setters. Each findings field carries a LexiconDoc annotation with its own
 * label key and three synonym keys. The first two synonyms are the same on every field, and the
 * third names the field's group. Nothing checks or normalises the text values.
 */
package de.cydalin.stammbaum.data.model.child;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import de.cydalin.stammbaum.brickbuilder.LexiconDoc;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

/**
 * Unknown JSON properties are skipped when reading, so stored data with extra fields still loads.
 * When writing, NON_DEFAULT leaves out properties whose value matches that of a freshly
 * constructed instance, so String fields left null do not appear in the output.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_DEFAULT)
public class PhysicalExamination {
	
	/**
	 * The groups are created up front so that getHead() and its siblings return a usable object on
	 * a new instance, and callers can set values without a null check. There is no setter. When
	 * reading, Jackson writes the annotated private field directly, replacing this default with
	 * the parsed object.
	 */
	@JsonProperty private HeadFindings head = new HeadFindings();
	@JsonProperty private TrunkFindings trunk = new TrunkFindings();
	@JsonProperty private HandFindings hands = new HandFindings();
	@JsonProperty private FootFindings feet = new FootFindings();
	@JsonProperty private SkinFindings skin = new SkinFindings();
	@JsonProperty private JointFindings joints = new JointFindings();
	@JsonProperty private OrganFindings organs = new OrganFindings();

	/**
	 * Holds at most one BodyMeasurements per LocalDate. Putting a second value under a date
	 * already present replaces the first, so the map still has one entry for that day. A HashMap
	 * keeps no ordering of its keys, so code that needs the dates in sequence must sort them
	 * itself.
	 */
	@JsonProperty
	@JsonPropertyOrder(alphabetic = true)
	private Map<LocalDate, BodyMeasurements> bodyIndex = new HashMap<>();

	/**
	 * Returns the live group object, not a copy, so setters called on the result change this
	 * examination directly. The other group getters below behave the same way.
	 */
	public HeadFindings getHead() {
		return head;
	}

	public TrunkFindings getTrunk() {
		return trunk;
	}

	public HandFindings getHands() {
		return hands;
	}

	public FootFindings getFeet() {
		return feet;
	}

	public SkinFindings getSkin() {
		return skin;
	}

	public JointFindings getJoints() {
		return joints;
	}

	public OrganFindings getOrgans() {
		return organs;
	}

	/**
	 * Returns the map itself, so entries added or removed through it change this examination.
	 */
	public Map<LocalDate, BodyMeasurements> getBodyIndex() {
		return bodyIndex;
	}

	/**
	 * Replaces the whole map reference rather than merging into the current entries. Passing null
	 * makes getBodyIndex() return null, whereas a new instance starts with an empty map.
	 */
	public void setBodyIndex(Map<LocalDate, BodyMeasurements> bodyIndex) {
		this.bodyIndex = bodyIndex;
	}


	// ------------------------------------------------------------------------


	@JsonIgnoreProperties(ignoreUnknown = true)
	@JsonInclude(JsonInclude.Include.NON_DEFAULT)
	public static class HeadFindings {

		/**
		 * HeadFindings groups head, face, mouth, ear and neck observations. Each field is a
		 * free-text String that stays null until set. The JSON property name comes from the field
		 * name, while the LexiconDoc key is written out separately, so the two have to be kept in
		 * step by hand.
		 */
		@JsonProperty @LexiconDoc(key="label.head.hairline", synonyms = {"label.dev.title", "label.view.tab_physical", "label.head"}) private String hairline;
		@JsonProperty @LexiconDoc(key="label.head.eyebrows", synonyms = {"label.dev.title", "label.view.tab_physical", "label.head"}) private String eyebrows;

		@JsonProperty @LexiconDoc(key="label.head.palpebralFissures", synonyms = {"label.dev.title", "label.view.tab_physical", "label.head"}) private String palpebralFissures;
		@JsonProperty @LexiconDoc(key="label.head.interpupillaryDistance", synonyms = {"label.dev.title", "label.view.tab_physical", "label.head"}) private String interpupillaryDistance;

		@JsonProperty @LexiconDoc(key="label.head.nasalBridge", synonyms = {"label.dev.title", "label.view.tab_physical", "label.head"}) private String nasalBridge;
		@JsonProperty @LexiconDoc(key="label.head.nares", synonyms = {"label.dev.title", "label.view.tab_physical", "label.head"}) private String nares;
		@JsonProperty @LexiconDoc(key="label.head.philtrum", synonyms = {"label.dev.title", "label.view.tab_physical", "label.head"}) private String philtrum;
		@JsonProperty @LexiconDoc(key="label.head.vermilionBorder", synonyms = {"label.dev.title", "label.view.tab_physical", "label.head"}) private String vermilionBorder;

		@JsonProperty @LexiconDoc(key="label.head.tongue", synonyms = {"label.dev.title", "label.view.tab_physical", "label.head"}) private String tongue;
		@JsonProperty @LexiconDoc(key="label.head.bifidUvula", synonyms = {"label.dev.title", "label.view.tab_physical", "label.head"}) private String bifidUvula;
		@JsonProperty @LexiconDoc(key="label.head.palate", synonyms = {"label.dev.title", "label.view.tab_physical", "label.head"}) private String palate;
		@JsonProperty @LexiconDoc(key="label.head.dentalStatus", synonyms = {"label.dev.title", "label.view.tab_physical", "label.head"}) private String dentalStatus;
		@JsonProperty @LexiconDoc(key="label.head.retrognathia", synonyms = {"label.dev.title", "label.view.tab_physical", "label.head"}) private String retrognathia;

		@JsonProperty @LexiconDoc(key="label.head.ears", synonyms = {"label.dev.title", "label.view.tab_physical", "label.head"}) private String ears;
		@JsonProperty @LexiconDoc(key="label.head.neckPterygium", synonyms = {"label.dev.title", "label.view.tab_physical", "label.head"}) private String neckPterygium;

		/**
		 * A plain accessor pair, like every getter and setter in the nested groups. It neither
		 * validates nor trims the text, and an empty string is stored as given rather than being
		 * treated as null.
		 */
		public String getHairline() {
			return hairline;
		}

		public void setHairline(String hairline) {
			this.hairline = hairline;
		}

		public String getEyebrows() {
			return eyebrows;
		}

		public void setEyebrows(String eyebrows) {
			this.eyebrows = eyebrows;
		}

		public String getPalpebralFissures() {
			return palpebralFissures;
		}

		public void setPalpebralFissures(String palpebralFissures) {
			this.palpebralFissures = palpebralFissures;
		}

		public String getInterpupillaryDistance() {
			return interpupillaryDistance;
		}

		public void setInterpupillaryDistance(String interpupillaryDistance) {
			this.interpupillaryDistance = interpupillaryDistance;
		}

		public String getNasalBridge() {
			return nasalBridge;
		}

		public void setNasalBridge(String nasalBridge) {
			this.nasalBridge = nasalBridge;
		}

		public String getNares() {
			return nares;
		}

		public void setNares(String nares) {
			this.nares = nares;
		}

		public String getPhiltrum() {
			return philtrum;
		}

		public void setPhiltrum(String philtrum) {
			this.philtrum = philtrum;
		}

		public String getVermilionBorder() {
			return vermilionBorder;
		}

		public void setVermilionBorder(String vermilionBorder) {
			this.vermilionBorder = vermilionBorder;
		}

		public String getTongue() {
			return tongue;
		}

		public void setTongue(String tongue) {
			this.tongue = tongue;
		}

		public String getBifidUvula() {
			return bifidUvula;
		}

		public void setBifidUvula(String bifidUvula) {
			this.bifidUvula = bifidUvula;
		}

		public String getPalate() {
			return palate;
		}

		public void setPalate(String palate) {
			this.palate = palate;
		}

		public String getDentalStatus() {
			return dentalStatus;
		}

		public void setDentalStatus(String dentalStatus) {
			this.dentalStatus = dentalStatus;
		}

		public String getRetrognathia() {
			return retrognathia;
		}

		public void setRetrognathia(String retrognathia) {
			this.retrognathia = retrognathia;
		}

		public String getEars() {
			return ears;
		}

		public void setEars(String ears) {
			this.ears = ears;
		}

		public String getNeckPterygium() {
			return neckPterygium;
		}

		public void setNeckPterygium(String neckPterygium) {
			this.neckPterygium = neckPterygium;
		}

	}


	// ------------------------------------------------------------------------


	@JsonIgnoreProperties(ignoreUnknown = true)
	@JsonInclude(JsonInclude.Include.NON_DEFAULT)
	public static class TrunkFindings {

		/**
		 * TrunkFindings: here some LexiconDoc keys are shorter than their field names. For
		 * example, intermammaryDistance uses label.trunk.intermammary, thoraxShape uses
		 * label.trunk.thorax and sacralArea uses label.trunk.sacral, so a key cannot be derived
		 * from its field name.
		 */
		@JsonProperty @LexiconDoc(key="label.trunk.intermammary", synonyms = {"label.dev.title", "label.view.tab_physical", "label.trunk"}) private String intermammaryDistance;
		@JsonProperty @LexiconDoc(key="label.trunk.thorax", synonyms = {"label.dev.title", "label.view.tab_physical", "label.trunk"}) private String thoraxShape;
		@JsonProperty @LexiconDoc(key="label.trunk.spine", synonyms = {"label.dev.title", "label.view.tab_physical", "label.trunk"}) private String spine;

		@JsonProperty @LexiconDoc(key="label.trunk.genitalia", synonyms = {"label.dev.title", "label.view.tab_physical", "label.trunk"}) private String genitalia;
		@JsonProperty @LexiconDoc(key="label.trunk.sacral", synonyms = {"label.dev.title", "label.view.tab_physical", "label.trunk"}) private String sacralArea;

		/**
		 * Setting any trunk value only touches this group object. The outer examination sees the
		 * change through getTrunk(), because it holds this same instance.
		 */
		public String getIntermammaryDistance() {
			return intermammaryDistance;
		}

		public void setIntermammaryDistance(String intermammaryDistance) {
			this.intermammaryDistance = intermammaryDistance;
		}

		public String getThoraxShape() {
			return thoraxShape;
		}

		public void setThoraxShape(String thoraxShape) {
			this.thoraxShape = thoraxShape;
		}

		public String getSpine() {
			return spine;
		}

		public void setSpine(String spine) {
			this.spine = spine;
		}

		public String getGenitalia() {
			return genitalia;
		}

		public void setGenitalia(String genitalia) {
			this.genitalia = genitalia;
		}

		public String getSacralArea() {
			return sacralArea;
		}

		public void setSacralArea(String sacralArea) {
			this.sacralArea = sacralArea;
		}
	}


	// ------------------------------------------------------------------------


	@JsonIgnoreProperties(ignoreUnknown = true)
	@JsonInclude(JsonInclude.Include.NON_DEFAULT)
	public static class HandFindings {

		/**
		 * HandFindings: fingerNailLength is labelled by the key label.hands.fingerNail rather than
		 * a key matching its name. The shared third synonym label.hands ties all three fields to
		 * the hands group.
		 */
		@JsonProperty @LexiconDoc(key="label.hands.palmarCreases", synonyms = {"label.dev.title", "label.view.tab_physical", "label.hands"}) private String palmarCreases;
		@JsonProperty @LexiconDoc(key="label.hands.fingerNail", synonyms = {"label.dev.title", "label.view.tab_physical", "label.hands"}) private String fingerNailLength;
		@JsonProperty @LexiconDoc(key="label.hands.clinodactyly", synonyms = {"label.dev.title", "label.view.tab_physical", "label.hands"}) private String clinodactyly;

		public String getPalmarCreases() {
			return palmarCreases;
		}

		public void setPalmarCreases(String palmarCreases) {
			this.palmarCreases = palmarCreases;
		}

		public String getFingerNailLength() {
			return fingerNailLength;
		}

		public void setFingerNailLength(String fingerNailLength) {
			this.fingerNailLength = fingerNailLength;
		}

		public String getClinodactyly() {
			return clinodactyly;
		}

		public void setClinodactyly(String clinodactyly) {
			this.clinodactyly = clinodactyly;
		}
	}


	// ------------------------------------------------------------------------


	@JsonIgnoreProperties(ignoreUnknown = true)
	@JsonInclude(JsonInclude.Include.NON_DEFAULT)
	public static class FootFindings {

		/**
		 * FootFindings: footDeformities is labelled by label.feet.deformities, and both fields
		 * carry label.feet as their group synonym.
		 */
		@JsonProperty @LexiconDoc(key="label.feet.plantarCreases", synonyms = {"label.dev.title", "label.view.tab_physical", "label.feet"}) private String plantarCreases;
		@JsonProperty @LexiconDoc(key="label.feet.deformities", synonyms = {"label.dev.title", "label.view.tab_physical", "label.feet"}) private String footDeformities;

		public String getPlantarCreases() {
			return plantarCreases;
		}

		public void setPlantarCreases(String plantarCreases) {
			this.plantarCreases = plantarCreases;
		}

		public String getFootDeformities() {
			return footDeformities;
		}

		public void setFootDeformities(String footDeformities) {
			this.footDeformities = footDeformities;
		}
	}


	// ------------------------------------------------------------------------


	@JsonIgnoreProperties(ignoreUnknown = true)
	@JsonInclude(JsonInclude.Include.NON_DEFAULT)
	public static class SkinFindings {

		/**
		 * SkinFindings has a single String that holds pigmentation and hair findings together,
		 * under the key label.skin.pigmentation.
		 */
		@JsonProperty @LexiconDoc(key="label.skin.pigmentation", synonyms = {"label.dev.title", "label.view.tab_physical", "label.skin"}) private String pigmentationAndHair;

		public String getPigmentationAndHair() {
			return pigmentationAndHair;
		}

		public void setPigmentationAndHair(String pigmentationAndHair) {
			this.pigmentationAndHair = pigmentationAndHair;
		}
	}


	// ------------------------------------------------------------------------


	@JsonIgnoreProperties(ignoreUnknown = true)
	@JsonInclude(JsonInclude.Include.NON_DEFAULT)
	public static class JointFindings {

		/**
		 * JointFindings keeps only a mobility text, with label.joints as its group synonym.
		 */
		@JsonProperty @LexiconDoc(key="label.joints.mobility", synonyms = {"label.dev.title", "label.view.tab_physical", "label.joints"}) private String mobility;

		public String getMobility() {
			return mobility;
		}

		public void setMobility(String mobility) {
			this.mobility = mobility;
		}
	}


	// ------------------------------------------------------------------------


	@JsonIgnoreProperties(ignoreUnknown = true)
	@JsonInclude(JsonInclude.Include.NON_DEFAULT)
	public static class OrganFindings {

		/**
		 * OrganFindings: unlike the trunk group, each key here repeats its field name after
		 * label.organs, and every field has label.organs as its group synonym.
		 */
		@JsonProperty @LexiconDoc(key="label.organs.heart", synonyms = {"label.dev.title", "label.view.tab_physical", "label.organs"}) private String heart;
		@JsonProperty @LexiconDoc(key="label.organs.lungs", synonyms = {"label.dev.title", "label.view.tab_physical", "label.organs"}) private String lungs;
		@JsonProperty @LexiconDoc(key="label.organs.gastrointestinalTract", synonyms = {"label.dev.title", "label.view.tab_physical", "label.organs"}) private String gastrointestinalTract;
		@JsonProperty @LexiconDoc(key="label.organs.brain", synonyms = {"label.dev.title", "label.view.tab_physical", "label.organs"}) private String brain;
		@JsonProperty @LexiconDoc(key="label.organs.urogenitalTract", synonyms = {"label.dev.title", "label.view.tab_physical", "label.organs"}) private String urogenitalTract;

		/**
		 * Organ values are independent Strings. Setting one leaves the others as they were,
		 * including null ones, which are then left out when written.
		 */
		public String getHeart() {
			return heart;
		}

		public void setHeart(String heart) {
			this.heart = heart;
		}

		public String getLungs() {
			return lungs;
		}

		public void setLungs(String lungs) {
			this.lungs = lungs;
		}

		public String getGastrointestinalTract() {
			return gastrointestinalTract;
		}

		public void setGastrointestinalTract(String gastrointestinalTract) {
			this.gastrointestinalTract = gastrointestinalTract;
		}

		public String getBrain() {
			return brain;
		}

		public void setBrain(String brain) {
			this.brain = brain;
		}

		public String getUrogenitalTract() {
			return urogenitalTract;
		}

		public void setUrogenitalTract(String urogenitalTract) {
			this.urogenitalTract = urogenitalTract;
		}
	}




}
