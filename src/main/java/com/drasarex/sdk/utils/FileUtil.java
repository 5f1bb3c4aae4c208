/*
 * Static helpers that copy app assets to storage, read JSON config from assets or a file, write
 * bytes or a JPEG to a path, and look up a key id by file name. Failures are printed or logged,
 * never thrown: the copy returns false, the JSON readers return null, the writers return silently
 * and getKeyId returns an empty string.
 */
package com.drasarex.sdk.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileUtil {
    /**
     * 将指定的assets文件复制到手机指定SD卡目录。
     * 会自动创建目标目录，如果原文件为文件夹，则在指定sd目录下自动创建以文件夹为名称的目录。
     * 如果目标路径中有同名文件，由overWrite决定是否覆盖。
     *
     * @param srcFilePath:assets下文件路径
     * @param tarDirPath:指定需要复制到的目录
     * @param overWrite:如果文件存在，是否覆盖
     * @return :是否复制成功
     */
    public static boolean CopyAssets2SDcard(Context context, String srcFilePath, String tarDirPath, boolean overWrite) {
        // An empty srcFilePath is handled below by opening entry names without a '/' prefix.
        String[] fileNames;
        try {
            fileNames = context.getResources().getAssets().list(srcFilePath);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        File dirFile = new File(tarDirPath);
        if (!dirFile.exists()) {
            // Creates missing parents too; if that fails, opening a file below throws and the copy
            // returns false.
            dirFile.mkdirs();
        }

        // 递归遍历
        for (String str : fileNames) {
            // Files and folders are told apart only by a '.' in the name, e.g. 'a.dat' is copied
            // while 'models' is recursed into.
            if (str.contains(".")) { // 文件
                File boxFile = new File(dirFile, str);
                if (boxFile.exists()) { // 遇到已存在文件
                    if (!overWrite)
                        continue;
                    boxFile.delete();
                }
                InputStream inputStream = null;
                OutputStream outputStream = null;
                try {
                    // Asset paths are joined with '/', e.g. srcFilePath 'data' and entry 'a.dat'
                    // open 'data/a.dat'.
                    if (srcFilePath.length() != 0)
                        inputStream = context.getAssets().open(srcFilePath + "/" + str);
                    else
                        inputStream = context.getAssets().open(str);
                    outputStream = new FileOutputStream(boxFile);
                    // Copies in 2048-byte chunks, writing only the bytesRead bytes of each chunk.
                    byte[] buffer = new byte[2048];
                    int bytesRead = 0;
                    while ((bytesRead = inputStream.read(buffer)) > 0) {
                        outputStream.write(buffer, 0, bytesRead);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Stops at the first failing file; finally still closes both streams, and
                    // files already copied stay in place.
                    return false;
                } finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else { // 文件夹
                // The folder goes under dirFile, as a file does, whether or not tarDirPath ends in "/".
                boolean copied;
                if (srcFilePath.length() == 0)
                    copied = CopyAssets2SDcard(context, str, new File(dirFile, str) + "/", overWrite);
                else
                    copied = CopyAssets2SDcard(context, srcFilePath + "/" + str, new File(dirFile, str) + "/", overWrite);
                // A failure inside the folder fails the copy, as a failing file does above.
                if (!copied)
                    return false;
            }
        }
        return true;
    }

    /**
     * Reads the assets file hiarConfig.txt into one string and parses it; returns null if the file
     * is missing or not valid JSON.
     */
    public static JSONObject getConfig(Context context) {
        InputStreamReader stream = null;
        JSONObject jsonObject;
        try {
            stream = new InputStreamReader(context.getResources().getAssets().open("hiarConfig.txt"));
            BufferedReader bf = new BufferedReader(stream);
            StringBuilder stringBuilder = new StringBuilder();
            String line;

            while ((line = bf.readLine()) != null) {
                // readLine drops line breaks, so lines are joined with nothing between them.
                stringBuilder.append(line);
            }

            jsonObject = new JSONObject(stringBuilder.toString());
        } catch (Exception exception) {
            exception.printStackTrace();
            return null;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return jsonObject;
    }

    /**
     * Writes the whole array to filePath, replacing any existing file; errors are only printed.
     */
    public static void saveByte(byte[] data, String filePath) {
        OutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(filePath);
            outputStream.write(data);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void saveBitmap(String fileName, Bitmap bitmap) {
        FileOutputStream fs = null;
        try {
            fs = new FileOutputStream(fileName);
            // Always JPEG at quality 100, whatever extension fileName has.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fs);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fs != null) {
                try {
                    fs.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * A directory path or a missing file leaves result empty, which fails to parse, so null is
     * returned.
     */
    public static JSONObject readJsonConfig(String path) {
        String result = "";
        InputStream input = null;
        InputStreamReader inputReader = null;
        BufferedReader bufReader = null;
        File file = new File(path);
        if (file.isDirectory()) {
            Log.d("HiAR", "The File doesn't not exist: " + path);
        } else {
            try {
                input = new FileInputStream(file);
                inputReader = new InputStreamReader(input);
                bufReader = new BufferedReader(inputReader);
                String line = "";
                while ((line = bufReader.readLine()) != null)
                    result += line;
            } catch (FileNotFoundException e) {
                Log.d("HiAR", "The File doesn't not exist.");
            } catch (IOException e) {
                Log.d("HiAR", e.getMessage());
            } finally {
                // Closing the BufferedReader also closes the streams under it, so the later closes
                // act on streams already closed.
                if (bufReader != null) {
                    try {
                        bufReader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (inputReader != null) {
                    try {
                        inputReader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Returns keyId of the first 'key' entry whose fileName matches exactly, e.g.
     * {"key":[{"fileName":"a.jpg","keyId":"7"}]} with "a.jpg" gives "7"; no match, or a missing
     * field in an entry scanned first, gives "".
     */
    public static String getKeyId(String fileName, JSONObject jsonObject) {
        String keyId = "";
        try {
            JSONArray keyArray = jsonObject.getJSONArray("key");
            for (int i = 0; i < keyArray.length(); i++) {
                JSONObject key = keyArray.getJSONObject(i);
                // compareTo returns 0 only for equal strings, so the match is case-sensitive.
                if (key.getString("fileName").compareTo(fileName) == 0) {
                    keyId = key.getString("keyId");
                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return keyId;
    }

    /**
     * Parses a fixed date in the default time zone and logs its epoch milliseconds beside the
     * current time.
     */
    public void transForm() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String time = "2018-01-01";
        try {
            Date date = sdf.parse(time);
            long ddsey = date.getTime();
            LogUtil.Logi(ddsey + "time " + System.currentTimeMillis());
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }
}
