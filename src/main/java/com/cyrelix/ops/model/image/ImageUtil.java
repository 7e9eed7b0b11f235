/*
 * Decodes an image from bytes with Java ImageIO and gathers its metadata and orientation into an
 * ImageInfo. resolveImageStream reads the first image, has readMetadata turn every metadata format
 * of that image into an XML Document, then lets readOrientation pick the orientation out of those
 * documents. Read failures surface as a BusinessException.
 */
package com.cyrelix.ops.model.image;

import cn.hutool.core.util.StrUtil;
import cn.hutool.core.util.XmlUtil;

import com.cyrelix.common.enums.ExceptionEnum;
import com.cyrelix.common.exception.BusinessException;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;

import lombok.extern.slf4j.Slf4j;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

@Slf4j
public class ImageUtil {

    /**
     * Only the first reader is used and only image 0 is decoded. Any IOException becomes a
     * BusinessException for an invalid image. The reader is always disposed and the stream is
     * always closed here.
     */
    public static ImageInfo resolveImageStream(ByteArrayInputStream bais) throws IOException {
        // These are declared before the try so the finally block can dispose the reader and close
        // the stream even when reading fails midway.
        ImageInputStream imageInputStream = null;
        Iterator<ImageReader> readers = null;
        ImageReader reader = null;
        BufferedImage image = null;

        ImageInfo info = new ImageInfo();
        try {
            imageInputStream = ImageIO.createImageInputStream(bais);
            readers = ImageIO.getImageReaders(imageInputStream);
            // When no reader supports the data, the same BusinessException as for an invalid image
            // is thrown.
            if (!readers.hasNext()) {
                throw new BusinessException(ExceptionEnum.OSS_PUT_INVALID_TYPE_ERROR, new Object[]{"无效的图片数据"});
            }
            reader = readers.next();
            // The reader needs its input set before read(0) and the metadata calls that follow.
            reader.setInput(imageInputStream);
            image = reader.read(0);
            // Logs the colour space type of the first image type the reader offers for image 0.
            log.error("colorSpace: " + reader.getImageTypes(0).next().getColorModel().getColorSpace().getType());
            IIOMetadata metadata = reader.getImageMetadata(0);
            Map<String,Document> documentMap = readMetadata(metadata);
            ImageRotateEnum orientation = readOrientation(documentMap);
            info.setBufferedImage(image);
            info.setDocumentMap(documentMap);
            info.setRotateEnum(orientation);
        } catch (IOException e) {
            throw new BusinessException(ExceptionEnum.OSS_PUT_INVALID_TYPE_ERROR, new Object[]{"无效的图片数据"});
        }
        finally {
            if (reader != null) {
                reader.dispose();
            }
            if (imageInputStream != null) {
                try {
                    imageInputStream.close();
                } catch (IOException e) {
                    log.warn("failed to close image input stream", e);
                }
            }
        }
        return info;
    }

    /**
     * Builds one Document for each metadata format name of image 0, keyed by that name; for each
     * name, the text from IIOMetadataDumper is parsed as XML and stored under it.
     */
    private static Map<String,Document> readMetadata(IIOMetadata metadata) {
        Map<String,Document> info = new HashMap<>();

        String[] names = metadata.getMetadataFormatNames();
        int length = names.length;

        for (String name : names) {
            IIOMetadataDumper dumper = new IIOMetadataDumper(metadata, name);
            info.put(name, XmlUtil.parseXml(dumper.getMetadata()));
        }

        return info;
    }

    /**
     * Searches the documents for the standard tree's Dimension/ImageOrientation node and maps its
     * value attribute, such as "Rotate90", through ImageRotateEnum.convert. Example: the value
     * "FlipH" gives FLIP_H, with rotate 0 and flip 1.
     */
    private static ImageRotateEnum readOrientation(Map<String,Document> documentMap) {
        String value = "";
        // The map's iteration order is unspecified; the loop returns on the first document whose
        // value attribute is not blank.
        for(Document document : documentMap.values()) {
            Node node =  XmlUtil.getNodeByXPath("//javax_imageio_1.0/Dimension/ImageOrientation", document);
            if( node != null) {
                node = node.getAttributes().getNamedItem("value");
                if( node != null ) {
                    value = node.getNodeValue();
                }
            }
            if(StrUtil.isNotBlank(value)) {
                return ImageRotateEnum.convert(value);
            }
        }

        // An empty map, a missing node or a blank value all fall back to NORMAL, and convert also
        // returns NORMAL for a value it does not recognize.
        return ImageRotateEnum.NORMAL;
    }

}
