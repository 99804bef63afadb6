/*
 * Reads one Java-serialized object back from a file, and writes a single string to a file in Java
 * serialization format, so a string written here reads back as a String object.
 */
package app.serial;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Reads serialized objects from files and writes strings to them.
 *
 */
public class ObjectFiles {

    public static Object readObjectFromFile(File file) throws IOException, ClassNotFoundException {

        FileInputStream inputFile = new FileInputStream(file);
        try {
            ObjectInputStream inputStream = new ObjectInputStream(inputFile);

            Object object = inputStream.readObject();

            // Closing the object stream also closes the file stream beneath it; the finally block
            // still closes the file when the header read or readObject throws.
            inputStream.close();

            return object;
        } finally {
            inputFile.close();
        }
    }


    public static void writeStringToFile(String string, File file) throws IOException {

        // Opening the file replaces any existing content.
        FileOutputStream outputFile = new FileOutputStream(file);
        try {
            ObjectOutputStream outputStream = new ObjectOutputStream(outputFile);

            outputStream.writeObject(string);
        } finally {
            outputFile.close();
        }

    }

}
