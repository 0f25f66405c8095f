/*
 * Runs one graph export as a background task. It checks the module's license, shows the export
 * wizard, then writes the chart in the chosen format, with the whole run bracketed by the document
 * state's beginTask and endTask. Raster formats snapshot the canvas on the FX thread and paint a
 * transcoded brand bar over it. Vector formats export the canvas as SVG, resize its root to the
 * brand document's size and nest the brand document inside before writing SVG, PDF or EPS. A
 * failed export is reported in a warning dialog and sets the task cancelled.
 */
package bratenia.ccma.export.graph;

import bratenia.ccma.core.CommonMessages;
import bratenia.ccma.core.UnlicensedFeatureDialogs;
import bratenia.ccma.application.BuildInfo;
import bratenia.ccma.annotation2.PeakAnnotationLine;
import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.core.ui.dialog.progress.ProgressHandle;
import bratenia.ccma.widget.Widget;
import bratenia.ccma.document.command.DocumentWindowTitle;
import bratenia.ccma.graph.canvas.ChartContext;
import bratenia.ccma.core.view.graph.crosshair.Crosshair;
import bratenia.ccma.core.view.graph.label.MouseLabel;
import bratenia.ccma.core.view.graph.selection.PeakSelectionRectangle;
import bratenia.ccma.core.view.graph.sketch.SketchBox;
import bratenia.ccma.model.math.ResourceUtils;
import bratenia.ccma.module.ModuleBase;
import bratenia.ccma.application.activation.Activation;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.fxthread.FxSupplier;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.log.Log;
import bratenia.utils.svg.SvgUtils;
import bratenia.utils.StringUtils2;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Predicate;

import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Rectangle2D;
import javafx.scene.image.Image;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

import javax.imageio.ImageIO;

import org.apache.batik.anim.dom.SAXSVGDocumentFactory;
import org.apache.batik.anim.dom.SVGDOMImplementation;
import org.apache.batik.transcoder.TranscoderException;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.TranscodingHints;
import org.apache.batik.transcoder.XMLAbstractTranscoder;
import org.apache.batik.transcoder.image.ImageTranscoder;
import org.apache.batik.util.XMLResourceDescriptor;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.svg.SVGDocument;

public final class GraphExportTask extends BackgroundTask {

	/**
	 * The chart whose canvas, window, document state and module type drive every step; it is set
	 * once and is never null.
	 */
	private final ChartContext context;

	public GraphExportTask(ChartContext context) {
		super(false, false);
		if (context == null) {
			throw new IllegalArgumentException();
		}
		this.context = context;
	}

	@Override
	public void run() {
		super.run();
		// The task must run off the FX thread; all rendering is handed to that thread through
		// FxSupplier.
		FxThread.assertThread(false);

		final String taskName = getClass().getName();
		try {
			// beginTask is paired with endTask in the finally block, so the document state is
			// released even when a dialog or the export throws; both calls use the class name as
			// key.
			context.getDocumentState().beginTask(taskName);

			// An unlicensed module gets the dialog and the cancelled flag, which skips the wizard
			// below.
			if (!isModuleLicensed(context)) {
				UnlicensedFeatureDialogs.showUnlicensedFeatureDialog(context.getDocumentWindow());
				setCancelled(true);
			}

			if (!isCancelled()) {
				final DocumentWindowTitle window = context.getDocumentWindow();
				// show returns null when the wizard yields no parameters; then nothing is written
				// and the task is not marked cancelled.
				final ExportParams params = new ExportGraphWizard(context).show();
				if (params != null) {
					// Export the image
					if (!exportImage(params)) {
						MessageDialog.showMessage(window, CommonMessages.exportGraphErrorDialogText$,
									CommonMessages.exportGraphErrorDialogTitle$,
									MessageDialog.warningIcon, true);
						setCancelled(true);
					}
				}
			}
		} finally {
			context.getDocumentState().endTask(taskName);
		}
	}

	private boolean exportImage(ExportParams params) {
		final DocumentWindowTitle window = context.getDocumentWindow();
		// Starts true so that a vector export which returns normally counts as success; only the
		// raster write and the catch block change it.
		boolean success = true;

		final ExportParams.Format format = params.getFormat();
		final Path path = params.getTargetFile();
		final boolean transparent = params.isTransparent();

		final ProgressHandle progress = ProgressHandle.create(CommonMessages.exportGraphDelayDialogText$, window);
		try {
			if(format.isRaster()) {
				// Handle rasterized formats
				final Rectangle2D frame = new Rectangle2D(0.0d, 0.0d, params.getSize().getWidth(), params.getSize().getHeight());
				// ImageIO.write returns false when no writer matches the format's extension, and
				// that value becomes the result.
				success = ImageIO.write(rasterize(context, frame, transparent), format.getExtension(), params.getTargetFile().toFile());
			} else {
				// Handle vector formats
				final Rectangle2D frame = new Rectangle2D(0.0d, 0.0d, params.getSize().getWidth(), params.getSize().getHeight());
				final SVGDocument svg = buildSvgDocument(context, frame, transparent);
				// A writer that returns false is turned into an exception, so the catch block
				// below logs it and reports failure; try-with-resources closes the stream first.
				if(format == ExportParams.Format.PDF) {
					try(final OutputStream oStream = Files.newOutputStream(path)) {
						if(!SvgUtils.writePdf(svg, oStream)) {
							throw new RuntimeException("Unable to write svg!");
						}
					}
				} else if(format == ExportParams.Format.SVG) {
					try(final Writer writer = Files.newBufferedWriter(path)) {
						if(!SvgUtils.writeSvg(svg, writer)) {
							throw new RuntimeException("Unable to write svg!");
						}
					}
				} else if(format == ExportParams.Format.EPS) {
					try(final OutputStream oStream = Files.newOutputStream(path)) {
						if(!SvgUtils.writeEps(svg, oStream)) {
							throw new RuntimeException("Unable to write svg!");
						}
					}
				} else {
					// Any other vector format ends in the same failure path.
					throw new UnsupportedOperationException();
				}
			}
			if (success) {
				Log.logObject("Exported Spectrum Graphic to: " + path);
			}
		} catch (final Throwable e) {
			// Catching Throwable also turns errors raised during rendering into a false result,
			// and the progress dialog is still closed in finally.
			Log.logObjectWithThrowable("Unexpected error during image export:", e);
			success = false;
		} finally {
			// Close the progress dialog
			progress.close();
		}
		return success;
	}

	/**
	 * Returns the chart snapshot with the brand bar below it, on a single ARGB image.
	 */
	private static BufferedImage rasterize(ChartContext context, Rectangle2D bounds, boolean transparent) throws TranscoderException {
		final Image fxImage = renderFxImage(context, bounds, transparent);
		final SVGDocument brandSvg = createBrandedSvg(bounds.getWidth(), bounds.getHeight(), transparent);
		final TranscodingHints transcoderHints = new TranscodingHints();
		transcoderHints.put(XMLAbstractTranscoder.KEY_XML_PARSER_VALIDATING,Boolean.FALSE);
		transcoderHints.put(XMLAbstractTranscoder.KEY_DOM_IMPLEMENTATION, SVGDOMImplementation.getDOMImplementation());
		transcoderHints.put(XMLAbstractTranscoder.KEY_DOCUMENT_ELEMENT_NAMESPACE_URI,"http://www.w3.org/2000/svg");
		transcoderHints.put(XMLAbstractTranscoder.KEY_DOCUMENT_ELEMENT, "svg");
		final TranscoderInput svgInput = new TranscoderInput(brandSvg);
		// The one-slot array lets the anonymous transcoder hand back the image it renders:
		// writeImage stores the image instead of writing it anywhere, which is why transcode gets
		// a null output.
		final BufferedImage images[] = new BufferedImage[1];
		ImageTranscoder svgTranscoder = new ImageTranscoder(){
			@Override
			public BufferedImage createImage(int w, int h) {
				return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			}
		
		    @Override
		    public void writeImage(BufferedImage img, TranscoderOutput out) {
		    	images[0] = img;
		    }
		};
		svgTranscoder.setTranscodingHints(transcoderHints);
		svgTranscoder.transcode(svgInput, null);
		final double[] brandSize = readSvgSize(brandSvg);
        // The image takes the brand document's size, which is the frame height plus the logo
        // height, so an 800 by 600 frame grows taller by the bar.
        final BufferedImage combined = new BufferedImage((int) brandSize[0], (int) brandSize[1], BufferedImage.TYPE_INT_ARGB);

		BufferedImage fxImg = SwingFXUtils.fromFXImage(fxImage, null);
		Graphics2D g2d = combined.createGraphics();
		// The whole image is first cleared to white, then the chart is drawn at the origin and the
		// brand image on top; the brand document has a transparent fill, so the chart shows
		// through it.
		g2d.setBackground(java.awt.Color.WHITE);
		g2d.clearRect(0, 0, (int)brandSize[0], (int)brandSize[1]);
		g2d.drawImage(fxImg, null, null);
		g2d.drawImage(images[0], null, null);
		return combined;
	}

	/**
	 * Returns the chart document itself, enlarged and carrying the brand document as a nested svg
	 * child.
	 */
	private static SVGDocument buildSvgDocument(ChartContext context, Rectangle2D bounds, boolean transparent) {

		// Build the primary chart document
		final SVGDocument chartSvg = new FxSupplier<SVGDocument>() {
			protected SVGDocument renderSvg() {
				FxThread.assertThread(true);

				return context.getCanvas().exportSvg(bounds, null, new ExportableFilter(), transparent, null);
			}

			@Override
			protected SVGDocument compute() {
				return renderSvg();
			}
		}.evaluate();
		
		// Create the documentation/branding svg
		final double[] chartSize = readSvgSize(chartSvg);
		final SVGDocument brandSvg = createBrandedSvg(chartSize[0], chartSize[1], transparent);
		
		double[] newChartSize = readSvgSize(brandSvg);
		
		// Now modify the document root size
        chartSvg.getRootElement().setAttribute("width", "" + newChartSize[0]);
        chartSvg.getRootElement().setAttribute("height", "" + newChartSize[1]);
		
		// Now combine these two
		final Node node = chartSvg.importNode(brandSvg.getRootElement(), true);
        chartSvg.getRootElement().appendChild(node);
		return chartSvg;
	}
	
	/**
	 * Expects both root attributes as plain numbers; a missing attribute or a unit suffix makes it
	 * throw.
	 */
	private static double[] readSvgSize(SVGDocument svg) {
		final Node widthAttribute = svg.getRootElement().getAttributeNode("width");
		final Node heightAttribute = svg.getRootElement().getAttributeNode("height");
		final double width = Double.parseDouble(widthAttribute.getNodeValue());
		final double height = Double.parseDouble(heightAttribute.getNodeValue());
		return new double[] { width, height };
	}

	/**
	 * Builds a transparent document of the given size, with the logo and the version string in a
	 * bar below the original height. On any load or layout error it logs the error and returns the
	 * document as built so far, which may then lack the logo.
	 */
	private static SVGDocument createBrandedSvg(double width, double height, boolean transparent) {
		// Build the documentation/branding svg
		final SVGDocument doc = SvgUtils.createDocument(width, height, javafx.scene.paint.Color.TRANSPARENT);

		try {
			final String parser = XMLResourceDescriptor.getXMLParserClassName();
			final SVGDocument logo = new SAXSVGDocumentFactory(parser).createSVGDocument(ResourceUtils.findResource("/graphics/brand/bratenia.logo.svg").toURI().toString());

			// brandScale is the document width and brandOffset the original height, where the bar
			// starts.
			Double brandScale = width;
			Double brandOffset = height;

			// Scale the logo relative to the document width
			final double[] logoSize = readSvgSize(logo);
			// logoScale equals 350/6 divided by the width, so brandScale * logoScale is always
			// about 58.33 and the logo is drawn that wide whatever the chart width. For width 700
			// and a 140 by 70 logo: logoScale 0.0833, logoWidthActual 2.4, logoHeightActual 29.17.
			final double logoScale = 0.16666666666666666d / (brandScale / 350d);
			final Double logoWidthActual = (logoSize[0] / brandScale) / logoScale;
			final Double logoHeightActual = (logoSize[1] / logoSize[0]) * (brandScale * logoScale);
			
			// Extend the document height for the brand bar
			doc.getRootElement().setAttribute("height", ""+ (brandOffset + logoHeightActual));

			// Version Text
			final Text versionText = new Text("v" + BuildInfo.getMarketingNumber(true));
			versionText.setFill(javafx.scene.paint.Color.rgb(153, 153, 153));
			// The font size is half the logo height; the measured width then gets an eighth added
			// as padding, so a 40-unit string reserves 45.
			versionText.setFont(Font.font(logoHeightActual / 2d));
			final double actualFontWidth = StringUtils2.measureWidth(versionText.getText(), versionText.getFont());
			final double versionWidth = actualFontWidth + (actualFontWidth / 8);
			// Embed the version string in the svg, and move near the bottom
			final Element versionElement = SvgUtils.toSvgElement(doc, versionText);
			// The text is right-aligned to the width, and its baseline sits just past the middle
			// of the bar (logo height / 1.9).
			versionElement.setAttribute("transform", "translate(" + (brandScale - versionWidth) + " " + (brandOffset + (logoHeightActual / 1.9)) + ")");
			doc.getDocumentElement().appendChild(versionElement);
			

			// Place the logo to the left of the version text
			double x = brandScale - (brandScale * logoScale) - (versionWidth / 5) - versionWidth;
			// Align the bottom, plus some padding
			double y = brandOffset - (brandOffset / 60d / (brandScale / 350d));

			final Node node = doc.importNode(logo.getDocumentElement(), true);
			final Element logoElement = doc.createElementNS("http://www.w3.org/2000/svg", "g");
			// The group wraps the imported logo so that translate and scale apply together; scale
			// 1/logoWidthActual maps the logo's own width to 58.33 units, e.g. 140 / 2.4.
			logoElement.setAttribute("transform", "translate(" + x + " " + y + ") scale(" + (1d / logoWidthActual) + ")");
			// Transparent exports dim the logo to 75% opacity.
			if(transparent) {
				logoElement.setAttribute("opacity", "0.75");
			}
			doc.getDocumentElement().appendChild(logoElement);
			logoElement.appendChild(node);
		} catch (Exception e) {
			Log.logObjectWithThrowable("WARNING: error loading logo svg: ", e);
		}
		return doc;
	}
	
	/**
	 * Only four module types depend on an Activation save permission; the four other listed types
	 * are always allowed, and any other type is refused.
	 */
	static boolean isModuleLicensed(ChartContext module) {
		boolean isLicensed = false;

		switch(module.getType()) {
		case PROFILER:
			isLicensed = Activation.getInstance().isProfilerSave();
			break;
		case PROCESSOR:
			isLicensed = Activation.getInstance().isProcessorSave();
			break;
		case CUSTOMIZER:
			isLicensed = Activation.getInstance().isCustomizerSave();
			break;
		case SIMULATOR:
			isLicensed = Activation.getInstance().isSimulatorSave();
			break;
		case PREFMAN:
		case LIBMAN:
		case REFEDITOR:
		case LAUNCHER:
			isLicensed = true;
			break;
		default:
			// Any other module type is not licensed
			break;
		}
		return isLicensed;
	}

	/**
	 * Snapshots the chart over the bounds on the FX thread with the same overlay filter as the SVG
	 * path, so both kinds of export leave out the same widgets.
	 */
	static Image renderFxImage(ChartContext context, Rectangle2D bounds, boolean transparent) {
        return new FxSupplier<Image>() {
            protected Image renderImage() {
                FxThread.assertThread(true);

                return context.getCanvas().snapshotChart(null, bounds, null, new ExportableFilter(), transparent, null);
            }

            @Override
            protected Image compute() {
                return renderImage();
            }
        }.evaluate();
	}

	/**
	 * Leaves out interactive overlays such as selection rectangles, annotation lines, crosshairs,
	 * mouse labels and sketch boxes, so only chart content is exported. This is a raw Predicate,
	 * so test casts each object to Widget; as every canvas filter, it answers true for the widgets
	 * to leave out.
	 */
	private static final class ExportableFilter implements Predicate {
		public boolean accepts(Widget widget) {
			return !(widget instanceof PeakSelectionRectangle) &&
					!(widget instanceof PeakAnnotationLine) &&
					!(widget instanceof Crosshair) &&
					!(widget instanceof MouseLabel) &&
					!(widget instanceof SketchBox);
		}

		@Override
		public boolean test(Object o) {
			return !accepts((Widget) o);
		}
	}
}
