import com.quavotec.documentservices.CredentialUtilites;

// Prints an access token for the service account that the seven -D settings name.
public class GetAccessToken {

    public static void main(String[] args) {
        System.out.println(new CredentialUtilites().getAccessToken());
    }
}
