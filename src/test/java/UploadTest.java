import java.io.File;
import java.io.FileWriter;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

public class UploadTest
{
  private static void openUpload(int state) throws Exception
  {
    Game.toTitle();
    Game.move(Game.UP, 5);
    Game.move(Game.UP, 4);
    Game.press(Game.FIRE, state);
  }

  private static String result() throws Exception
  {
    Game.waitFor(() -> Game.getInt("gameState") == 17 && "上传得分".equals(Game.get("statusMessage")), "the upload result");
    String text = Game.text();
    Game.dismiss(3);
    return text;
  }

  @Test
  public void scoreAndPhoneReachTheServerAndRefusalsShow() throws Exception
  {
    HttpServer server = UploadServer.start(0);
    File jad = File.createTempFile("upload", ".jad");
    jad.deleteOnExit();
    try (FileWriter out = new FileWriter(jad)) {
      out.write("Upload-Host: 127.0.0.1:" + server.getAddress().getPort() + "\n");
    }
    Game.boot("--propertiesjad", jad.getPath());

    openUpload(17);
    assertEquals("您目前的成绩为0，不能上传", Game.text());
    Game.dismiss(20);
    Game.press(Game.RIGHT_SOFT, 3);

    Game.set("score", 49940);
    openUpload(14);
    TextBox box = Game.box();
    box.setString("1380013800");
    Game.command("okCommand");
    assertSame(box, Game.display().getCurrent());
    box.setString("13800138000");
    Game.command("okCommand");
    assertEquals("恭喜您，您的积分49940已上传成功！", result());
    assertEquals(1, UploadServer.uploads.size());
    assertArrayEquals(new String[] { "49940", "13800138000" }, UploadServer.uploads.get(0));

    server.stop(0);
    openUpload(14);
    assertEquals("13800138000", Game.box().getString());
    Game.command("okCommand");
    assertEquals("对不起，积分上传失败！", result());
  }
}
