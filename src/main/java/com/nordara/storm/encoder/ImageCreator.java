/*
 * Builds a jcodec Picture of the given size and colour space in which every byte of plane 0 is set
 * to 0x90 and every byte of the other planes to zero.
 */
package com.nordara.storm.encoder;

import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

public class ImageCreator {

public static Picture createFilledImage(int width, int height, ColorSpace colorSpace) {

Picture picture = Picture.create(width, height, colorSpace);

int k = 0;

for(int i=0; i < picture.getData().length;i++){

    for(k=0; k< picture.getData()[i].length; k++){

        if(i == 0){
            picture.getData()[i][k] = (byte) 0x90;
        } else {
            picture.getData()[i][k] = 0x0;
        }

    }

}
return picture;
}
}
