/*
 * Builds or reshapes annotation items for content other than a signature appearance.
 * createLinkAnnotation makes a new LINK item that takes the parent's placement (form field,
 * outline, position, padding and size) and switches off the text, image, icon and background
 * elements it sets, leaving a transparent area. applyQrCode instead changes an existing item in
 * place into a QR_CODE item whose background image is a PNG of a QR code for the URL, and switches
 * off the same display elements. Both reject a null item or URL with NullPointerException.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.pdf.PDFAnnotationDataItem;
import welroren.pdf.PDFAnnotationDataItemType;

public class PdfAnnotationFactory {

	/**
	 * Create a PDF link annotation data item based on an existing parent data item.
	 * 
	 * @param parent
	 *            existing PDF annotation from which position and size is used from
	 * @param url
	 *            the annotation should have
	 * @return new PDF link annotation data item
	 */
	public static PDFAnnotationDataItem createLinkAnnotation(@NotNull PDFAnnotationDataItem parent, @NotNull String url) {

		// Only the parent's getters are called; its placement values are copied so the link covers
		// the same area.
		Objects.requireNonNull(parent, "Item cannot be null");
		Objects.requireNonNull(url, "URL cannot be null");

		final PDFAnnotationDataItem linkItem = new PDFAnnotationDataItem();

		linkItem.setType(PDFAnnotationDataItemType.LINK.getValue());
		linkItem.setLink(url);

		linkItem.setPdfSigPositionInFormField(parent.getPdfSigPositionInFormField());
		linkItem.setPdfSigPositionInOutlineName(parent.getPdfSigPositionInOutlineName());
		linkItem.setPdfSigPosition(parent.getPdfSigPosition());
		linkItem.setPdfSigPositionArray(parent.getPdfSigPositionArray());
		linkItem.setPdfSigPadding(parent.getPdfSigPadding());
		linkItem.setPaddingLeft(parent.getPaddingLeft());
		linkItem.setPaddingTop(parent.getPaddingTop());
		linkItem.setPaddingRight(parent.getPaddingRight());
		linkItem.setPaddingBottom(parent.getPaddingBottom());
		linkItem.setPdfSigWidth(parent.getPdfSigWidth());
		linkItem.setPdfSigHeight(parent.getPdfSigHeight());
		linkItem.setPdfSigBackgroundImage(null);
		linkItem.setPdfTransparentBackground(true);
		linkItem.setPdfSigUserSignatureImage(null);
		linkItem.setIsEndorsement(false);
		linkItem.setIsInitials(false);
		linkItem.setFrameThickness(0);

		linkItem.setPdfDisplayAnnotation(true);
		linkItem.setPdfSigShowDate(false);
		linkItem.setPdfSigShowTime(false);
		linkItem.setPdfSigShowContactInfo(false);
		linkItem.setPdfShowReason(false);
		linkItem.setPdfShowLocation(false);
		linkItem.setPdfShowDescription(false);
		linkItem.setPdfSigAnnotLabels(false);
		linkItem.setPdfShowSignedPhrase(false);
		linkItem.setPdfSigBackgroundColor(null);
		linkItem.setPdfTransparentBackground(true);
		linkItem.setPdfShowSignerIcon(false);
		linkItem.setPdfShowSignerIconAsHighAsAnnotation(false);
		linkItem.setPdfShowSignerIcon(false);
		linkItem.setPdfSigUserSignatureImageAsHighAsAnnotation(false);
		linkItem.setPdfSigUserSignatureImageAsBackgroundImage(false);
		linkItem.setPdfSigBackgroundImageTextOverlay(false);

		return linkItem;
	}

	public static void applyQrCode(@NotNull PDFAnnotationDataItem item, @NotNull String url) {
		Objects.requireNonNull(item, "Item cannot be null");
		Objects.requireNonNull(url, "URL cannot be null");

		try {
			// If generating or encoding the QR image throws IOException, only a warning is logged,
			// and the item still becomes a QR_CODE item keeping whatever background image it had.
			item.setPdfSigBackgroundImage(PngEncoder.encode(QrCodeGenerator.generate(url)));
		} catch (IOException ioException) {
			Log.warn("QR Code could not be applied. ");
		}
		// Clearing the signature image and the endorsement and initials flags leaves the QR image
		// as the visible content.
		item.setType(PDFAnnotationDataItemType.QR_CODE.getValue());
		item.setPdfSigUserSignatureImage(null);
		item.setIsEndorsement(false);
		item.setIsInitials(false);
		item.setFrameThickness(0);

		item.setPdfDisplayAnnotation(true);
		item.setPdfSigShowDate(false);
		item.setPdfSigShowTime(false);
		item.setPdfSigShowContactInfo(false);
		item.setPdfShowReason(false);
		item.setPdfShowLocation(false);
		item.setPdfShowDescription(false);
		item.setPdfSigAnnotLabels(false);
		item.setPdfShowSignedPhrase(false);
		item.setPdfSigBackgroundColor(null);
		item.setPdfTransparentBackground(true);
		item.setPdfShowSignerIcon(false);
		item.setPdfShowSignerIconAsHighAsAnnotation(false);
		item.setPdfShowSignerIcon(false);
		item.setPdfSigUserSignatureImageAsHighAsAnnotation(false);
		item.setPdfSigUserSignatureImageAsBackgroundImage(false);
		item.setPdfSigBackgroundImageTextOverlay(false);
	}
}
