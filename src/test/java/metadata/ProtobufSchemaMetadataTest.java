/*
 * Checks that the metadataKey and metadataValue field-option extensions survive being serialized
 * and parsed back. The first test embeds them in a schema built at runtime; the second parses bare
 * FieldOptions with a lite registry. Both use OPTIONS, and a parse without a registry checks that
 * the extensions then stay unrecognised.
 */
package metadata;

import static org.junit.Assert.*;

import com.google.protobuf.DescriptorProtos.*;
import com.google.protobuf.Descriptors.*;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import org.junit.Test;

public class ProtobufSchemaMetadataTest {
  /**
   * Sets both extensions at once; only the id field receives these options, so name serves as the
   * unmarked case.
   */
  private static final FieldOptions OPTIONS = FieldOptions.newBuilder()
      .setExtension(ProtobufSchemaMetadata.metadataKey, "user_id")
      .setExtension(ProtobufSchemaMetadata.metadataValue, "User ID").build();

  @Test
  public void marksFieldsOfABuiltSchemaAndReadsThemBack() throws Exception {
    FileDescriptorProto proto = FileDescriptorProto.newBuilder()
        .setName("user.proto").setSyntax("proto3")
        .addDependency("metadata/metadata.proto")
        .addMessageType(DescriptorProto.newBuilder().setName("User")
            .addField(field("id", 1).setOptions(OPTIONS))
            .addField(field("name", 2)))
        .build();
    // Parsing the bytes again with this registry makes the two options come back as recognised
    // extensions rather than unknown fields.
    ExtensionRegistry registry = ExtensionRegistry.newInstance();
    ProtobufSchemaMetadata.registerAllExtensions(registry);
    // The dependency array must supply the file that the addDependency entry names, or building
    // the descriptor fails.
    FileDescriptor file = FileDescriptor.buildFrom(
        FileDescriptorProto.parseFrom(proto.toByteArray(), registry),
        new FileDescriptor[] {ProtobufSchemaMetadata.getDescriptor()});

    Descriptor user = file.findMessageTypeByName("User");
    FieldOptions marked = user.findFieldByName("id").getOptions();
    assertEquals("user_id", marked.getExtension(ProtobufSchemaMetadata.metadataKey));
    assertEquals("User ID", marked.getExtension(ProtobufSchemaMetadata.metadataValue));
    FieldOptions plain = user.findFieldByName("name").getOptions();
    // Neither extension was set on name, so both report absent.
    assertFalse(plain.hasExtension(ProtobufSchemaMetadata.metadataKey));
    assertFalse(plain.hasExtension(ProtobufSchemaMetadata.metadataValue));
  }

  @Test
  public void liteRegistryRecognisesTheOptions() throws Exception {
    ExtensionRegistryLite registry = ExtensionRegistryLite.newInstance();
    ProtobufSchemaMetadata.registerAllExtensions(registry);
    FieldOptions parsed = FieldOptions.parseFrom(OPTIONS.toByteArray(), registry);
    assertEquals("user_id", parsed.getExtension(ProtobufSchemaMetadata.metadataKey));
    assertEquals("User ID", parsed.getExtension(ProtobufSchemaMetadata.metadataValue));

    // The same bytes parse without a registry, but both values stay unknown fields and
    // hasExtension returns false.
    FieldOptions unknown = FieldOptions.parseFrom(OPTIONS.toByteArray());
    assertFalse(unknown.hasExtension(ProtobufSchemaMetadata.metadataKey));
    assertFalse(unknown.hasExtension(ProtobufSchemaMetadata.metadataValue));
  }

  /**
   * Gives every test field the string type.
   */
  private static FieldDescriptorProto.Builder field(String name, int number) {
    return FieldDescriptorProto.newBuilder().setName(name).setNumber(number)
        .setType(FieldDescriptorProto.Type.TYPE_STRING);
  }
}
