package welroren.secsignerext;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import welroren.user.bo.IdProfile;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflStepSigner;

/**
 * A signatory of a portfolio as its page shows him: his name, what kind of signer he is, where he
 * stands, a detail (his e-mail address), the actions (text ids) and when he processed his step,
 * with his remark.
 */
public class SignatoryView {

	private final String name;
	private final SignerType type;
	private final SignatoryState state;
	private final String detail;
	private final List<String> actions;
	private final Optional<Instant> processedAt;
	private final Optional<String> remark;

	public SignatoryView(String name, SignerType type, SignatoryState state, String detail, List<String> actions, Optional<Instant> processedAt,
			Optional<String> remark) {
		this.name = name;
		this.type = type;
		this.state = state;
		this.detail = detail;
		this.actions = actions;
		this.processedAt = processedAt;
		this.remark = remark;
	}

	/**
	 * The signatories of the step of a portfolio of the status, one per signer; a step processed by
	 * a user of its profile (e.g. a member of a signing group) shows that user.
	 */
	public static List<SignatoryView> create(WorkflPfStep step, IdProfile profile, List<WorkflStepSigner> signers, PortfolioStatus status) {
		// Finished wins over skipped, and skipped wins over an ended portfolio, so a step both
		// finished and skipped is PROCESSED.
		SignatoryState state = Boolean.TRUE.equals(step.getFinished()) ? SignatoryState.PROCESSED
				: Boolean.TRUE.equals(step.getSkipped()) ? SignatoryState.SKIPPED
				: status.isEnded() ? SignatoryState.NOT_PROCESSED : SignatoryState.PENDING;
		// Only a processed step carries a date, taken from the step's last change.
		Date processed = state == SignatoryState.PROCESSED ? step.getDateChanged() : null;
		List<SignatoryView> views = new ArrayList<>();
		for (WorkflStepSigner signer : signers) {
			// For a processed step with a profile, every signer of the step shows the profile's
			// name and e-mail address.
			boolean byProfile = state == SignatoryState.PROCESSED && profile != null;
			String name = byProfile ? fullName(profile.getFirstName(), profile.getLastName()) : fullName(signer.getFirstName(), signer.getLastName());
			if (name.isEmpty()) {
				// Falls back when both name parts are missing or blank; the e-mail address used
				// then may itself be null.
				name = signer.getUsername() != null ? signer.getUsername() : signer.getEmailAddress();
			}
			// The actions start empty. The remark is the step's note, the same for every signer. A
			// signer without a signer type makes SignerType throw NullPointerException.
			views.add(new SignatoryView(name, new SignerType(signer), state, byProfile ? profile.getEmailAddress() : signer.getEmailAddress(),
					new ArrayList<>(), Optional.ofNullable(processed).map(Date::toInstant), Optional.ofNullable(step.getSignerNote())));
		}
		return views;
	}

	private static String fullName(String firstName, String lastName) {
		// A null part counts as empty: "Ann" and null give "Ann", and both null give "".
		return ((firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName)).trim();
	}

	/**
	 * The signatory as the page's item shows him, the texts in the locale's language.
	 */
	public Map<String, Object> toDisplayMap(EmailAssetStore emailAssetStore, Locale locale) {
		// Linked so that the keys keep the order in which they are put.
		Map<String, Object> map = new LinkedHashMap<>();
		map.put("name", name);
		map.put("signer_type", type.getName());
		map.put("signer_type_translated", emailAssetStore.text(type.messageKey(), locale));
		map.put("state", state.name().toLowerCase(Locale.ROOT));
		map.put("state_translated", emailAssetStore.text(state.getMessageKey(), locale));
		map.put("detail", detail);
		map.put("actions", actions.stream().map(action -> emailAssetStore.text(action, locale)).collect(Collectors.toList()));
		// With no date or remark, the key is left out rather than set to null.
		processedAt.ifPresent(instant -> map.put("processed_date", DateFormatter.format(Date.from(instant), locale)));
		remark.ifPresent(text -> map.put("remark", text));
		return map;
	}
}
