/*
 * Converts signer types between lowercase names, numeric codes and message keys, and answers type
 * questions about signer objects. The constructors use the static maps: a name yields its code and
 * a code yields its name, and unknown input ends up as code 1 or name "user". Instances built from
 * a pattern keep it, and the group, remote, external, placeholder and contact-directory checks
 * then read the pattern's current signer type instead of the stored code. hasSignerEmail needs a
 * step signer. The static signer tests return false for null signers or null types.
 */
package welroren.secsignerext;

import java.util.List;

import org.jetbrains.annotations.Nullable;

import welroren.secsignersigg.Log;
import welroren.secsignersigg.StringUtils;

import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.WrkflSgnrPattern;

/** Maps the signer type names to their numeric codes and message keys. */
public class SignerType {
    private String name;
    private int typeCode;
    private WrkflSgnrPattern pattern;
    private WorkflStepSigner stepSigner;

    /**
     * Lookup ignores case through toLowerCase. Null and unknown names give 1, so "Group" gives 2
     * and "robot" gives 1.
     */
    public static int typeCodeFromName(String name) {
        if ( name == null )
            return 1;
        switch ( name.toLowerCase() ) {
        case "user":
            return 1;
        case "group":
            return 2;
        case "placeholder":
            return 4;
        case "bulksignature":
            return 8;
        case "delegate":
            return 5;
        case "substitute":
            return 6;
        case "external":
            return 3;
        case "remoteuser":
            return 1001;
        case "remotegroup":
            return 1000;
        case "contactdirgroup":
            return 9;
        case "permalinkplaceholder":
            return 7;
        }
        return 1;
    }

    /**
     * Inverse of typeCodeFromName for the eleven known codes. Any other code logs at info level
     * and gives "user"; for example, 42 gives "user".
     */
    public static String nameFromTypeCode(int typeCode) {
        switch ( typeCode ) {
            case 1:
                return "user";
            case 2:
                return "group";
            case 4:
                return "placeholder";
            case 8:
                return "bulksignature";
            case 5:
                return "delegate";
            case 6:
                return "substitute";
            case 3:
                return "external";
            case 1001:
                return "remoteuser";
            case 1000:
                return "remotegroup";
            case 9:
                return "contactdirgroup";
            case 7:
                return "permalinkplaceholder";
        }
        Log.info("Unknown signature portal signer type. Use USER as default.");
        return "user";
    }

    /** Same as the name, but the message key. */
    public static String messageKeyFromTypeCode(int typeCode) {
        // Covers the same eleven codes as nameFromTypeCode. For any other code it logs the USER
        // notice and returns the literal "user".
        switch(typeCode) {
            case 1:
                return "88000000";
            case 2:
                return "88000002";
            case 4:
                return "88000003";
            case 8:
                return "88000011";
            case 5:
                return "88000009";
            case 6:
                return "88000029";
            case 3:
                return "88000001";
            case 1001:
                return "88000008";
            case 1000:
                return "88000007";
            case 9:
                return "88000030";
            case 7:
                return "88000010";
        }
        Log.info("Unknown signature portal signer type. Use USER as default.");
        return "user";
    }

    public String messageKey() {
        return messageKeyFromTypeCode(typeCode);
    }

	/**
	 * True for type code 4 or when the signer reports itself as a placeholder. The flag is
	 * consulted only when the type code is non-null.
	 */
	public static boolean isPlaceholderSigner(WorkflStepSigner signer) {
		return signer != null && signer.getSignerType() != null
				&& (( signer.getSignerType().intValue() == 4 ) || signer.isPlaceholder());
	}

	/**
	 * True for type code 3 or when the external flag is set. As with placeholders, a null type
	 * code gives false before the flag is read.
	 */
	public static boolean isExternalSigner(WorkflStepSigner signer) {
		return signer != null && signer.getSignerType() != null
				&& (( signer.getSignerType().intValue() == 3 ) || signer.isExternal());
	}

    /**
     * @return true if the list contains an external signer
     */
    public static boolean containsExternalSigner(List<WflPfStepSigner> signers) {
        if ( signers == null ) {
            return false;
        }

        // Each element goes through isExternalSigner, which gives false for null elements, and the
        // scan stops at the first match.
        for (WflPfStepSigner signer : signers)
        {
            if (isExternalSigner(signer))
            {
                return true;
            }
        }

        return false;
    }

    /** Returns the first external signer of the list, or null if there is none. */
    @Nullable
    public static WflPfStepSigner findExternalSigner(List<WflPfStepSigner> signers){
        if (signers == null)
        return null;

        for (WflPfStepSigner signer : signers)
        {
            if (isExternalSigner(signer))
            {
                return signer;
            }
        }

        return null;
    }

    /**
     * Unlike the placeholder check, this one consults only the numeric code 7 and has no flag
     * alternative.
     */
    public static boolean isPermalinkPlaceholderSigner(WorkflStepSigner signer) {
        return signer != null && signer.getSignerType() != null
                && (signer.getSignerType().intValue() == 7);
    }

    public static boolean isUserSigner(WorkflStepSigner signer) {
        return signer != null && signer.getSignerType() != null
            && (signer.getSignerType().intValue() == 1);
    }

    public static boolean isGroupSigner(WorkflStepSigner signer) {
        return signer != null && signer.getSignerType() != null
            && (signer.getSignerType().intValue() == 2);
    }

    public SignerType(String name) {
        this.name = name;
        this.typeCode = typeCodeFromName(name);
    }
    public SignerType(int typeCode) {
        this.typeCode = typeCode;
        this.name = nameFromTypeCode(typeCode);
    }
    /**
     * The pattern's signer type must be non-null because intValue is called on it, and the step
     * signer constructor has the same requirement.
     */
    public SignerType(WrkflSgnrPattern pattern) {
        this(pattern.getSignerType().intValue());
        this.pattern = pattern;
    }
    public SignerType(WorkflStepSigner stepSigner) {
        this(stepSigner.getSignerType().intValue());
        this.stepSigner = stepSigner;
    }
    public String getName() {
        return name;
    }
    public int getTypeCode() {
        return typeCode;
    }
    /**
     * Always uses the stored code, even for instances built from a pattern.
     */
    public boolean isUserType()
    {
        return typeCode == 1;
    }
    /**
     * When built from a pattern, this checks the pattern's current signer type rather than the
     * code captured at construction. The two agree unless the pattern's type changes afterwards.
     */
    public boolean isRemoteUserType() {
        if ( pattern != null ) {
            return pattern.getSignerType().intValue() == 1001;
        }
        return typeCode == 1001;
    }
    public boolean isExternalType() {
        if (pattern != null )
        {
            return (pattern.getSignerType().intValue() == 3);
        } else {
            return (typeCode == 3);
        }
    }

    public boolean isGroupType()
    {
        if ( pattern != null )
        {
            return pattern.getSignerType().intValue() == 2;
        } else {
            return typeCode == 2;
        }
    }
    public boolean isRemoteGroupType() {
        if ( pattern != null )
        {
            return pattern.getSignerType().intValue() == 1000;
        } else {
            return typeCode == 1000;
        }
    }

    public boolean isPlaceholderType() {
        if ( pattern != null )
        {
            return pattern.getSignerType().intValue() == 4;
        } else {
            return typeCode == 4;
        }
    }

    public boolean isContactDirGroupType() {
        if ( pattern != null )
        {
            return pattern.getSignerType().intValue() == 9;
        } else {
            return typeCode == 9;
        }
    }

    /**
     * Only instances built from a step signer can report an email, and all others return false.
     */
    public boolean hasSignerEmail() {
        if ( stepSigner != null ){
            return StringUtils.hasText(stepSigner.getEmailAddress());
        }else {
            return false;
        }
    }
}
